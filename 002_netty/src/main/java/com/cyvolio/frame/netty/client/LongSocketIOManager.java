/*
 * Lifecycle for long-lived LongSocketIO connections: set options, init, borrow and return sockets,
 * then destroy.
 */
package com.cyvolio.frame.netty.client;

import java.io.IOException;

public interface LongSocketIOManager {
	
	public void init();

	public void destroy();

	public LongSocketIO borrowSocket() throws IOException;

	public void returnSocket(LongSocketIO socketIO);
	
	public void setOption(String key,Object obj);

}
