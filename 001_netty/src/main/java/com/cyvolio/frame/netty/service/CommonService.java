package com.cyvolio.frame.netty.service;

import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;

/**
 * 服务处理接口.
 * 
 */
public interface CommonService {

	/**
	 * 服务初始化
	 */
	public void init() throws ServiceException;

	/**
	 * 提供实际服务，填充ServerResponse对象具体的result与values
	 * 
	 * @param request
	 * @param response
	 * @throws ServiceException
	 */
	public void service(ServerRequest request, ServerResponse response) throws ServiceException;

	/**
	 * 服务调用完成，无论成功与否
	 * 
	 * @param request
	 * 
	 */
	public void serviceCompleted(ServerRequest request) throws ServiceException;

	/**
	 * 服务销毁
	 */
	public void destroy() throws ServiceException;
}
