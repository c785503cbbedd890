package com.cyvolio.frame.netty.core;

import com.cyvolio.frame.netty.common.ServerContext;

/**
 * Loaded from the listener property: init runs after binding, destroy before the channels close.
 */
public interface ProcessListener {
	
	public void init(ServerContext context) throws Exception;
	
	public void destroy(ServerContext context) throws Exception;

}
