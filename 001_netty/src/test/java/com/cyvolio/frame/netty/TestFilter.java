package com.cyvolio.frame.netty;

import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;
import com.cyvolio.frame.netty.filter.CommonFilter;
import com.cyvolio.frame.netty.service.ServiceException;

/**
 * The tests' filter: param filter=reject answers 3 without the service, filter=throw throws; any
 * other request passes.
 */
public class TestFilter implements CommonFilter {

	@Override
	public boolean filter(ServerRequest request, ServerResponse response) throws ServiceException {
		String filter = request.getParam("filter");
		if ("throw".equals(filter)) throw new ServiceException("filter failed");
		if ("reject".equals(filter)) {
			response.setResult(3);
			response.setValue("errorinfo", "rejected");
			return false;
		}
		return true;
	}

}
