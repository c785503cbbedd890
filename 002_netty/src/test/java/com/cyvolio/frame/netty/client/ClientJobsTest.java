/*
 * Starts one LifeProcess for the class on PORT and drives each client kind against it:
 * CommonConnection, the Netty and NIO short clients, and the three long clients from
 * NioLongSocketClientFactory. It checks the echo answers, 98 for an unknown command, and
 * IOExceptions where nothing listens or nothing replies. The pool tests use a one-socket
 * LongSocketIOPool to check waiting and failing when it is busy, lending a returned socket again,
 * recovering after a failed connect, and the Recycler closing an idle socket.
 */
package com.cyvolio.frame.netty.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvolio.frame.netty.common.CommonConnection;
import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;
import com.cyvolio.frame.netty.core.LifeProcess;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each client against the real server, started as StartupMain starts it on the tests' port.
 */
public class ClientJobsTest {

	private static final String HOST = "127.0.0.1";

	/**
	 * Must match the port in this module's test config, which the LifeProcess listens on.
	 */
	private static final int PORT = 16601;

	private static final int TIMEOUT = 3000;

	private static LifeProcess server = new LifeProcess();

	@BeforeClass
	public static void startServer() throws Exception {
		server.init();
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static ServerRequest request(int command, String... keyValues) {
		ServerRequest request = new ServerRequest();
		request.setCommand(command);
		for (int i = 0; i < keyValues.length; i += 2)
			request.setParam(keyValues[i], keyValues[i + 1]);
		return request;
	}

	private static void assertEcho(ServerRequest request, ServerResponse response) {
		assertEquals(1, response.getResult());
		// The echo answers the params as values, so the two maps must be equal.
		assertEquals(request.getParams(), response.getValues());
	}

	/**
	 * A port that nothing listens on.
	 */
	private static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port; closing the socket at once leaves that port with no
		// listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void assertRefused(BlockSocketClient<ServerRequest, ServerResponse> client) {
		try {
			// Any IOException subclass passes, whatever the client's failure.
			client.socketRequest(request(1));
			fail("no IOException");
		} catch (IOException expected) {
		}
	}

	@Test
	public void commonConnectionSendsOneRequest() throws Exception {
		CommonConnection connection = new CommonConnection(HOST, PORT, TIMEOUT);
		ServerRequest echo = request(1, "username", "sampleuser01", "usertype", "0");
		assertEcho(echo, connection.sendRequest(echo));
		assertEquals(98, connection.sendRequest(request(7)).getResult());
		// A null request gives null without throwing, unlike the NIO client below.
		assertNull(connection.sendRequest(null));
		try {
			new CommonConnection(HOST, freePort(), TIMEOUT).sendRequest(echo);
			fail("no IOException");
		} catch (IOException expected) {
		}
	}

	@Test
	public void gbkTextGoesThroughTheServerIntact() throws Exception {
		ServerRequest request = request(1, "用户名", "张三", "city", "北京");
		// Encode byte 1 picks the body charset through EncodeSet; the reply must carry the same
		// byte, with the Chinese keys and values unchanged.
		request.setEncode((byte) 1);
		ServerResponse response = new CommonConnection(HOST, PORT, TIMEOUT).sendRequest(request);
		assertEquals(1, response.getEncode());
		assertEcho(request, response);
	}

	@Test
	public void nettyShortClientSendsOneRequest() throws Exception {
		ServerRequest echo = request(1, "a", "1", "b", "2");
		assertEcho(echo, new NettyShortSocketClient(HOST, PORT, TIMEOUT).socketRequest(echo));
		assertEquals(98, new NettyShortSocketClient(HOST, PORT, TIMEOUT).socketRequest(request(7)).getResult());
		assertRefused(new NettyShortSocketClient(HOST, freePort(), TIMEOUT));
		// This socket never accepts: the connect completes through the backlog but nothing
		// replies, so the 300 ms read timeout fires.
		try (ServerSocket silent = new ServerSocket(0)) {
			try {
				new NettyShortSocketClient(HOST, silent.getLocalPort(), 300).socketRequest(echo);
				fail("no read timeout");
			} catch (IOException e) {
				assertEquals("read timeout.", e.getMessage());
			}
			// The timed-out connection is closed: the server reads the request, then the end.
			try (Socket accepted = silent.accept()) {
				accepted.setSoTimeout(TIMEOUT);
				// readAllBytes returns only at end of stream, so it finishes within TIMEOUT only
				// if the client closed its side; otherwise it throws SocketTimeoutException.
				accepted.getInputStream().readAllBytes();
			}
		}
	}

	@Test
	public void nioShortClientSendsOneRequest() throws Exception {
		// One client object is reused for several requests.
		NioShortSocketClient client = new NioShortSocketClient(HOST, PORT, TIMEOUT);
		ServerRequest echo = request(1, "a", "1", "b", "2");
		assertEcho(echo, client.socketRequest(echo));
		assertEquals(98, client.socketRequest(request(7)).getResult());
		assertRefused(new NioShortSocketClient(HOST, freePort(), TIMEOUT));
		try {
			// A null request throws NullPointerException here, where CommonConnection returned
			// null.
			client.socketRequest(null);
			fail("no NullPointerException");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void longClientsReplaceTheConnectionsTheServerCloses() throws Exception {
		// Three requests per client, more than the pool size of 2, and the server closes each
		// connection after replying, so each client must notice the closed socket and open a new
		// one.
		for (BlockSocketClient<ServerRequest, ServerResponse> client : Arrays.asList(
				NioLongSocketClientFactory.createLongSocketIOPoolClient(HOST, PORT, TIMEOUT, 2),
				NioLongSocketClientFactory.createLongSocketIOQueueClient(HOST, PORT, TIMEOUT),
				NioLongSocketClientFactory.createLongSocketIOThreadMapClient(HOST, PORT, TIMEOUT))) {
			for (int i = 0; i < 3; i++) {
				ServerRequest echo = request(1, "n", String.valueOf(i));
				assertEcho(echo, client.socketRequest(echo));
			}
		}
	}

	private static LongSocketIOPool pool(int port, int timeout) {
		LongSocketIOPool pool = new LongSocketIOPool(1);
		// The client is built only for its effect on the pool: later borrows connect to port with
		// this timeout.
		new NioLongSocketClient(HOST, port, timeout, pool);
		return pool;
	}

	@Test
	public void busyPoolWaitsThenFailsAndLendsAReturnedSocketAgain() throws Exception {
		LongSocketIOPool pool = pool(PORT, 300);
		LongSocketIO socket = pool.borrowSocket();
		long begin = System.currentTimeMillis();
		try {
			// The only socket is already lent, so this borrow waits the 300 ms timeout and then
			// throws.
			pool.borrowSocket();
			fail("borrowed from a busy pool");
		} catch (IOException e) {
			assertEquals("cannot find socket.", e.getMessage());
			assertTrue(System.currentTimeMillis() - begin >= 300);
		}
		socket.close();
		// close() hands the socket back instead of closing it, so the next borrow gets the same
		// object.
		assertSame(socket, pool.borrowSocket());
		pool.destroy();
		// destroy closes the socket even though it is still lent out.
		assertFalse(socket.isConnected());
	}

	@Test
	public void poolLendsAgainAfterAFailedConnectAndRecyclesIdleSockets() throws Exception {
		int port = freePort();
		LongSocketIOPool pool = pool(port, 300);
		try {
			// Nothing listens on the port, so the first borrow throws ConnectException.
			pool.borrowSocket();
			fail("connected to nothing");
		} catch (ConnectException expected) {
		}
		// Once the port is bound, the next borrow connects, so the failed attempt left the pool
		// usable.
		try (ServerSocket back = new ServerSocket(port)) {
			LongSocketIO socket = pool.borrowSocket();
			// The ServerSocket never writes or closes, so the 50 ms probe read times out and
			// isConnected stays true.
			assertTrue(socket.isConnected());
			socket.close();

			// Recycler is an inner class of the pool, built here with 50 and run on its own daemon
			// thread.
			LongSocketIOPool.Recycler recycler = pool.new Recycler(50);
			Thread thread = new Thread(recycler);
			thread.setDaemon(true);
			thread.start();
			// Polls for up to 40 × 50 ms = 2 s for the recycler to close the returned idle socket.
			for (int i = 0; i < 40 && socket.isConnected(); i++)
				Thread.sleep(50);
			// Stopped before the assert, so the recycler thread does not outlive the test.
			recycler.destroy();
			assertFalse(socket.isConnected());
		} finally {
			// Runs even when an assertion fails, so the pool closes whatever sockets it still
			// holds.
			pool.destroy();
		}
	}

}
