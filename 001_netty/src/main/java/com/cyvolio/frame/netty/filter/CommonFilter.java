package com.cyvolio.frame.netty.filter;

import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;
import com.cyvolio.frame.netty.service.ServiceException;

/**
 * filter.
 * 
 */
public interface CommonFilter {

	/**
	 * true = filter passs, false = filter not passs
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws ServiceException
	 */
	public boolean filter(ServerRequest request, ServerResponse response)
			throws ServiceException;
}
