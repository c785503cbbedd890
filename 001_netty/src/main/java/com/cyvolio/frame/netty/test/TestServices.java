package com.cyvolio.frame.netty.test;

import com.cyvolio.frame.netty.common.CommonConnection;
import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestServices {

	private static String ip = "127.0.0.1";
	private static int port = 6600;
	private static int timeout = 20000;

	/**
	 * A field initialiser, so JUnit builds a fresh connection for each test method's instance.
	 */
	CommonConnection connection = new CommonConnection(ip, port, timeout);

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Test
	public void testService() throws Exception {
		ServerRequest request = new ServerRequest();
		request.setCommand(1);
		request.setParam("username", "sampleuser01");
		request.setParam("usertype", "0");
		ServerResponse response = connection.sendRequest(request);
		System.out.println(response.getResult() + ":" + response.getValues());
		assertEquals(1, response.getResult());
		assertEquals(request.getParams(), response.getValues());
	}

}
