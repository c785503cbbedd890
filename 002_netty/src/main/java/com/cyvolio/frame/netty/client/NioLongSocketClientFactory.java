/*
 * Caches one NioLongSocketClient per connection strategy and argument set in a static map, so
 * repeated calls with the same arguments return the same instance and share its manager. Each of
 * the three methods builds a key from a strategy prefix and its arguments and looks it up. On a
 * miss, it creates the client with a new manager of that kind.
 */
package com.cyvolio.frame.netty.client;

import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * 基于Nio的长连接客户端工厂
 *
 */
public class NioLongSocketClientFactory {

	/**
	 * Shared by all three methods and never pruned; every method is static synchronized, so all
	 * access goes through the class lock.
	 */
	private static Map<String, NioLongSocketClient> clients = new HashMap<String, NioLongSocketClient>();

    public static synchronized BlockSocketClient<ServerRequest, ServerResponse> createLongSocketIOPoolClient(
            String host, int port, int timeout, int connCount) {
        // connCount is part of the key, so the same host and port with 4 versus 8 connections
        // yields two separate clients and pools.
        String key = "pool:" + host + ":" + port + ":" + timeout + ":" + connCount;
        NioLongSocketClient client = clients.get(key);
        if (client == null) {
            client = new NioLongSocketClient(host, port, timeout, new LongSocketIOPool(connCount));
            clients.put(key, client);
        }
        return client;
    }
    public static synchronized BlockSocketClient<ServerRequest, ServerResponse> createLongSocketIOQueueClient(
            String host, int port, int timeout) {
        String key = "queue:" + host + ":" + port + ":" + timeout;
        NioLongSocketClient client = clients.get(key);
        if (client == null) {
            client = new NioLongSocketClient(host, port, timeout, new LongSocketIOQueue());
            clients.put(key, client);
        }
        return client;
    }
    public static synchronized BlockSocketClient<ServerRequest, ServerResponse> createLongSocketIOThreadMapClient(
            String host, int port, int timeout) {
        String key = "threadMap:" + host + ":" + port + ":" + timeout;
        NioLongSocketClient client = clients.get(key);
        if (client == null) {
            client = new NioLongSocketClient(host, port, timeout, new LongSocketIOThreadMap());
            clients.put(key, client);
        }
        return client;
    }
}
