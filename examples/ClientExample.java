/*
 * Sends one request built from the command line through each kind of client to a running server
 * and prints each response's result and values. Arguments after host and port become params.
 * CommonConnection is called first, then each BlockSocketClient in insertion order, and the static
 * Netty client teardown runs last.
 */
import com.cyvolio.frame.netty.client.BlockSocketClient;
import com.cyvolio.frame.netty.client.NettyShortSocketClient;
import com.cyvolio.frame.netty.client.NioLongSocketClientFactory;
import com.cyvolio.frame.netty.client.NioShortSocketClient;
import com.cyvolio.frame.netty.common.CommonConnection;
import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends command 1 (echo) with the given params through each kind of client to a running server and
 * prints each result and values:
 *
 * java -cp '002_netty/target/classes:002_netty/target/lib/*' examples/ClientExample.java HOST PORT key=value ...
 */
public class ClientExample {

	public static void main(String[] args) throws Exception {
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		int timeout = 5000;
		ServerRequest request = new ServerRequest();
		request.setCommand(1);
		for (int i = 2; i < args.length; i++) {
			// Limit 2 keeps any later '=' inside the value; an argument without '=' yields a
			// one-element array, so pair[1] throws ArrayIndexOutOfBoundsException.
			String[] pair = args[i].split("=", 2);
			request.setParam(pair[0], pair[1]);
		}

		// LinkedHashMap keeps insertion order, so output lines follow the order clients are added.
		Map<String, BlockSocketClient<ServerRequest, ServerResponse>> clients = new LinkedHashMap<>();
		clients.put("NettyShortSocketClient", new NettyShortSocketClient(host, port, timeout));
		clients.put("NioShortSocketClient", new NioShortSocketClient(host, port, timeout));
		clients.put("long pool client", NioLongSocketClientFactory.createLongSocketIOPoolClient(host, port, timeout, 2));
		clients.put("long queue client", NioLongSocketClientFactory.createLongSocketIOQueueClient(host, port, timeout));
		clients.put("long thread map client", NioLongSocketClientFactory.createLongSocketIOThreadMapClient(host, port, timeout));

		// CommonConnection stays outside the map because it is called through sendRequest, not
		// socketRequest.
		print("CommonConnection", new CommonConnection(host, port, timeout).sendRequest(request));
		for (Map.Entry<String, BlockSocketClient<ServerRequest, ServerResponse>> client : clients.entrySet())
			print(client.getKey(), client.getValue().socketRequest(request));
		NettyShortSocketClient.destroy();
	}

	private static void print(String client, ServerResponse response) {
		System.out.println(client + ": " + response.getResult() + " " + response.getValues());
	}

}
