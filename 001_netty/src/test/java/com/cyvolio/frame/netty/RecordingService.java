package com.cyvolio.frame.netty;

import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;
import com.cyvolio.frame.netty.service.DefaultCommonService;
import com.cyvolio.frame.netty.service.ServiceException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Command 2 of the tests' services.properties: throws for param "fail", sets no result for param
 * "silent", else answers 2; counts inits and keeps each completed request.
 */
public class RecordingService extends DefaultCommonService {

	static final AtomicInteger inits = new AtomicInteger();

	static final BlockingQueue<ServerRequest> completed = new LinkedBlockingQueue<ServerRequest>();

	@Override
	public void init() {
		inits.incrementAndGet();
	}

	@Override
	public void service(ServerRequest request, ServerResponse response) throws ServiceException {
		if (request.getParam("fail") != null) throw new ServiceException("asked to fail");
		if (request.getParam("silent") == null) response.setResult(2);
	}

	@Override
	public void serviceCompleted(ServerRequest request) {
		completed.add(request);
	}

}
