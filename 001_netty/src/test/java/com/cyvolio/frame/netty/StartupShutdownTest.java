/*
 * Launches StartupMain as a separate java process on the current classpath and reads its merged
 * output on a daemon thread. One test checks that a start writes a new 64-character alphanumeric
 * code to code.properties and that a second start on the taken port exits with 1. The other checks
 * that ShutdownMain rejects three arguments or a wrong code, accepts the current code, and that
 * the server then logs its shutdown, calls the listener's destroy and exits with 0. killServer
 * ends any child left after each test.
 */
package com.cyvolio.frame.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyvolio.frame.netty.common.CommonConnection;
import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.util.PropertyUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * StartupMain in a child JVM on the tests' config, since a shutdown ends its JVM.
 */
public class StartupShutdownTest {

	private static final String PORT = String.valueOf(ServerRequestsTest.PORT);

	private Process server;

	/**
	 * A StringBuffer, since the pump thread appends while the test thread reads.
	 */
	private StringBuffer serverOutput = new StringBuffer();

	@After
	public void killServer() {
		// A forced kill, so a failed assertion does not leave a child holding the port for the
		// next test.
		if (server != null) server.destroyForcibly();
	}

	/**
	 * Starts StartupMain and waits until it logs its start or exits.
	 */
	private Process startServer(StringBuffer output) throws Exception {
		// Same java binary and classpath as the test run, so the child sees the tests' config and
		// classes; stderr is merged into stdout.
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
				+ File.separator + "java", "-cp", System.getProperty("java.class.path"),
				StartupMain.class.getName()).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		Thread pump = new Thread(() -> {
			try {
				for (String line; (line = reader.readLine()) != null;)
					output.append(line).append('\n');
			} catch (Exception e) {
			}
		});
		// Daemon, so a pump blocked in readLine never keeps the test JVM alive.
		pump.setDaemon(true);
		pump.start();
		// Waits at most 200 × 50 ms = 10 s, stopping early when the child exits or any line
		// contains "start", which both the success and the failure message do.
		for (int i = 0; i < 200 && process.isAlive() && !output.toString().contains("start"); i++)
			Thread.sleep(50);
		return process;
	}

	private static String code() {
		// Read from the classpath on each call, so it sees whatever the latest start wrote.
		return PropertyUtil.getPropertiesFromResource("code.properties").getProperty("code");
	}

	/**
	 * What ShutdownMain logs for these arguments.
	 */
	private static String shutdownMain(String... args) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is swapped for a buffer and restored in finally, even if main throws.
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			ShutdownMain.main(args);
		} finally {
			System.setErr(err);
		}
		return log.toString("UTF-8");
	}

	@Test
	public void startWritesAFreshCodeAndATakenPortEndsTheStart() throws Exception {
		server = startServer(serverOutput);
		assertTrue(serverOutput.toString(), serverOutput.toString().contains("server starts up successfully."));
		String code = code();
		assertTrue(code, code.matches("[0-9A-Za-z]{64}"));

		StringBuffer secondOutput = new StringBuffer();
		Process second = startServer(secondOutput);
		// The second child must end on its own within 10 s with status 1, yet code.properties
		// still changes, so the code is written before the bind fails.
		assertTrue(second.waitFor(10, TimeUnit.SECONDS));
		assertTrue(secondOutput.toString(), secondOutput.toString().contains("start up exception."));
		assertEquals(1, second.exitValue());
		assertNotEquals(code, code());
	}

	@Test
	public void shutdownMainNeedsFourArgumentsAndTheCode() throws Exception {
		server = startServer(serverOutput);
		// Three arguments print the usage line, a wrong code answers 99, and the echo afterwards
		// shows the server still serves after the refused shutdown.
		assertTrue(shutdownMain("127.0.0.1", PORT, "20000").contains("usage:ip port timeout code"));
		assertTrue(shutdownMain("127.0.0.1", PORT, "20000", "wrong")
				.contains("shutdown request fail.99,code or ip error."));
		ServerRequest echo = new ServerRequest();
		echo.setCommand(1);
		assertEquals(1, new CommonConnection("127.0.0.1", ServerRequestsTest.PORT, 3000).sendRequest(echo).getResult());

		assertTrue(shutdownMain("127.0.0.1", PORT, "20000", code()).contains("shutdown request success."));
		assertTrue(server.waitFor(10, TimeUnit.SECONDS));
		String output = serverOutput.toString();
		assertTrue(output, output.contains("server will shut down.") && output.contains("listener destroy:true"));
		// Exit status 0 and the logged listener destroy, made with a bound channel, show an
		// orderly stop.
		assertEquals(0, server.exitValue());
	}

}
