package com.cyvolio.frame.netty.client;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * 长连接socket, lent out by a LongSocketIOManager: close() hands it back to the manager, destroy()
 * really closes it.
 */
public class LongSocketIO extends ShortSocketIO {

	private static final int CLOSE_WAIT = 50;

	private LongSocketIOManager manager;

	private long lastUseTime = System.currentTimeMillis();

	public LongSocketIO(LongSocketIOManager manager, String host, int port, int connectTimeout, int timeout,
			boolean noDelay, boolean reuseAddress) throws IOException {
		super(createSocket(noDelay, reuseAddress), host, port, connectTimeout, timeout);
		this.manager = manager;
	}

	private static Socket createSocket(boolean noDelay, boolean reuseAddress) throws SocketException {
		Socket socket = new Socket();
		socket.setTcpNoDelay(noDelay);
		socket.setReuseAddress(reuseAddress);
		return socket;
	}

	@Override
	public void close() throws IOException {
		lastUseTime = System.currentTimeMillis();
		manager.returnSocket(this);
	}

	public void destroy() throws IOException {
		super.close();
	}

	/**
	 * False once either side has closed: a read that waits up to CLOSE_WAIT ms finds the end of
	 * stream when the server has closed, as this server does right after each reply, even when
	 * its close is still on the way. A byte it reads stays for the next read.
	 */
	public boolean isConnected() {
		try {
			int timeout = socket.getSoTimeout();
			socket.setSoTimeout(CLOSE_WAIT);
			try {
				in.mark(1);
				if (in.read() < 0) return false;
				in.reset();
			} catch (SocketTimeoutException e) {
			} finally {
				socket.setSoTimeout(timeout);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public long lastUseTime() {
		return lastUseTime;
	}

	@Override
	public String toString() {
		return socket.toString();
	}

}
