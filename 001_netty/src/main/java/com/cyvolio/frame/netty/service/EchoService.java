/*
 * Replies with result 1 and sends the request's parameters back unchanged as the response values.
 */
package com.cyvolio.frame.netty.service;

import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;

public class EchoService extends DefaultCommonService {

	@Override
	public void service(ServerRequest request, ServerResponse response) throws ServiceException {
		response.setResult(1);
		response.setValues(request.getParams());
	}

}
