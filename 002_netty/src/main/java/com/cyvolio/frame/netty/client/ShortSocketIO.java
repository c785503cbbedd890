package com.cyvolio.frame.netty.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 短连接socket: connects on construction; connect and each read wait at most timeout ms.
 */
public class ShortSocketIO implements SocketIO {

	protected Socket socket;

	protected DataInputStream in;

	private OutputStream out;

	public ShortSocketIO(String host, int port, int timeout) throws IOException {
		this(new Socket(), host, port, timeout, timeout);
	}

	protected ShortSocketIO(Socket socket, String host, int port, int connectTimeout, int timeout) throws IOException {
		this.socket = socket;
		socket.setSoTimeout(timeout);
		socket.connect(new InetSocketAddress(host, port), connectTimeout);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new BufferedOutputStream(socket.getOutputStream());
	}

	/**
	 * Exactly length bytes; an IOException at end of stream or on timeout.
	 */
	public byte[] readBytes(int length) throws IOException {
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}

	/**
	 * Bytes up to the line end, each taken as one ISO8859-1 character; null at end of stream.
	 */
	@SuppressWarnings("deprecation")
	public String readLine() throws IOException {
		return in.readLine();
	}

	public void write(byte[] data) throws IOException {
		out.write(data);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		socket.close();
	}

}
