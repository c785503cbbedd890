/*
 * Runs requests against one LifeProcess started once for the class, each sent on its own
 * CommonConnection, and checks the results the server answers: 1 for the echo command, 98 for an
 * unknown command, 99 when a service or filter throws, a rejecting filter's own result, and no
 * reply at all when the service leaves the result at 0. The last test builds ServerPipelineFactory
 * directly to check handler order, per-pipeline instances and class-loading failure.
 */
package com.cyvolio.frame.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvolio.frame.netty.api.LifecycleException;
import com.cyvolio.frame.netty.common.CommonConnection;
import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;
import com.cyvolio.frame.netty.core.LifeProcess;
import com.cyvolio.frame.netty.factory.ServerPipelineFactory;
import com.cyvolio.frame.netty.handler.CommonLogicContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests through the server as StartupMain starts it, on the tests' config.
 */
public class ServerRequestsTest {

	/**
	 * Must match the port in the tests' config, since the LifeProcess below listens on it and
	 * every helper here connects to it.
	 */
	static final int PORT = 16600;

	private static LifeProcess process = new LifeProcess();

	@BeforeClass
	public static void startServer() throws Exception {
		// Static, so every test in the class talks to this one server; init has to run before
		// start.
		process.init();
		process.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		process.stop();
	}

	/**
	 * keyValues alternate key and value, so ("a", "b") sets param a=b; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static ServerResponse send(int command, String... keyValues) throws Exception {
		ServerRequest request = new ServerRequest();
		request.setCommand(command);
		for (int i = 0; i < keyValues.length; i += 2)
			request.setParam(keyValues[i], keyValues[i + 1]);
		return new CommonConnection("127.0.0.1", PORT, 3000).sendRequest(request);
	}

	@Test
	public void echoAnswersOneWithTheParams() throws Exception {
		ServerResponse response = send(1, "username", "sampleuser01", "usertype", "0");
		assertEquals(1, response.getResult());
		assertEquals("sampleuser01", response.getValue("username"));
		assertEquals("0", response.getValue("usertype"));
		// Exactly the two params come back, so the echo adds no values of its own.
		assertEquals(2, response.getValues().size());
	}

	@Test
	public void unknownCommandAnswers98() throws Exception {
		ServerResponse response = send(7, "a", "b");
		assertEquals(98, response.getResult());
		assertEquals("服务不存在", response.getValue("errorinfo"));
	}

	@Test
	public void configuredServiceIsInitedOnceAndCompletedAfterEachReply() throws Exception {
		RecordingService.completed.clear();
		// Both requests reach the service the config names for command 2, yet inits stays 1, so
		// one instance is inited once and reused.
		assertEquals(2, send(2, "n", "1").getResult());
		assertEquals(2, send(2, "n", "2").getResult());
		assertEquals(1, RecordingService.inits.get());
		// Polled with a 5 s wait rather than read at once, since completion is expected only after
		// each reply; n=1 then n=2 follows the send order.
		assertEquals("1", RecordingService.completed.poll(5, TimeUnit.SECONDS).getParam("n"));
		assertEquals("2", RecordingService.completed.poll(5, TimeUnit.SECONDS).getParam("n"));
	}

	@Test
	public void serviceOrFilterThatThrowsAnswers99() throws Exception {
		// Param fail makes RecordingService throw, and filter=throw makes TestFilter throw before
		// the echo runs; both give 99 with the same errorinfo.
		for (ServerResponse response : Arrays.asList(send(2, "fail", "1"), send(1, "filter", "throw"))) {
			assertEquals(99, response.getResult());
			assertEquals("系统错误", response.getValue("errorinfo"));
		}
	}

	@Test
	public void resultZeroClosesTheConnectionWithoutReply() throws Exception {
		RecordingService.completed.clear();
		// With param silent the service sets no result, leaving 0, so CommonConnection returns
		// null; serviceCompleted still runs for that request.
		assertNull(send(2, "silent", "1"));
		assertEquals("1", RecordingService.completed.poll(5, TimeUnit.SECONDS).getParam("silent"));
	}

	@Test
	public void rejectingFilterSkipsTheServiceAndKeepsItsResponse() throws Exception {
		// TestFilter sets 3 and errorinfo, then returns false, so the echo never copies a=b: the
		// values hold only the filter's entry.
		ServerResponse response = send(1, "filter", "reject", "a", "b");
		assertEquals(3, response.getResult());
		assertEquals(Collections.singletonMap("errorinfo", "rejected"), response.getValues());
	}

	@Test
	public void pipelineTakesTheConfiguredClassesAndExecutor() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("executor", "true");
		properties.setProperty("decoder", StringDecoder.class.getName());
		// executor=true puts an executor stage first, and decoder names the class to load for that
		// stage.
		ServerPipelineFactory factory = new ServerPipelineFactory(properties, new CommonLogicContext());
		ChannelPipeline first = factory.getPipeline();
		ChannelPipeline second = factory.getPipeline();
		assertEquals(Arrays.asList("executor", "decoder", "encoder", "handler"), first.getNames());
		assertTrue(first.get("decoder") instanceof StringDecoder);
		// Each getPipeline call builds a new decoder but reuses the same handler instance.
		assertNotSame(first.get("decoder"), second.get("decoder"));
		assertSame(first.get("handler"), second.get("handler"));

		// An unloadable class name fails in the constructor, not later in getPipeline.
		properties.setProperty("decoder", "com.cyvolio.frame.netty.protocol.NoSuchDecoder");
		try {
			new ServerPipelineFactory(properties, new CommonLogicContext());
			fail();
		} catch (LifecycleException e) {
			assertEquals("create decoder exception.", e.getMessage());
		}
	}

}
