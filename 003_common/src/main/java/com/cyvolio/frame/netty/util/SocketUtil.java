package com.cyvolio.frame.netty.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketUtil {

	/**
	 * Sends data on a new connection and reads the reply until the server closes the connection,
	 * which it does after every reply. Connect and each read wait at most timeout ms. A server that
	 * closes without replying gives an empty array.
	 */
	public static byte[] sendShortLinkRequest(String ip, int port, int timeout, byte[] data)
			throws IOException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(ip, port), timeout);
			socket.setSoTimeout(timeout);
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
			return socket.getInputStream().readAllBytes();
		}
	}

}
