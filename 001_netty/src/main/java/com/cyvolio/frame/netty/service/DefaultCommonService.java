/*
 * Base service with empty init, serviceCompleted and destroy hooks, so a subclass only has to
 * implement service.
 */
package com.cyvolio.frame.netty.service;

import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务处理抽象实现接口.
 * 
 */
public abstract class DefaultCommonService implements CommonService {

	protected Logger log = LoggerFactory.getLogger("service");
	
	public void init() throws ServiceException {
	}

	public abstract void service(ServerRequest request, ServerResponse response) throws ServiceException;

	public void serviceCompleted(ServerRequest request) throws ServiceException {
	}

	public void destroy() throws ServiceException {
	}

}
