/*
 * Contract for a client that sends a request of type K and blocks until it gets back a reply of
 * type V.
 */
package com.cyvolio.frame.netty.client;

import java.io.IOException;

public interface BlockSocketClient<K, V> {

	/**
		向后端服务器发送请求，阻塞等待结果
	 */
	public V socketRequest(K request) throws IOException;

}
