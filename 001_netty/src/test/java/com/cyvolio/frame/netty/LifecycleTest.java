/*
 * Checks LifeProcess against its lifecycle contract: a listener added to it hears each of the four
 * steps in call order, with the process as the event source, and getState follows each step. A
 * second test uses TestListener to check that the ProcessListener is called at start once the
 * server channel is bound and at stop while it is still bound, and that the port refuses
 * connections after stop.
 */
package com.cyvolio.frame.netty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.cyvolio.frame.netty.api.LifecycleEvent;
import com.cyvolio.frame.netty.api.LifecycleListener;
import com.cyvolio.frame.netty.api.LifecycleState;
import com.cyvolio.frame.netty.core.LifeProcess;

import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LifecycleTest {

	@Test
	public void everyStepIsHeardAndReached() throws Exception {
		LifeProcess process = new LifeProcess();
		List<LifecycleEvent> heard = new ArrayList<LifecycleEvent>();
		// The method reference makes the listener, so the order of the heard list is the order of
		// notification.
		LifecycleListener listener = heard::add;
		process.addLifecycleListener(listener);
		assertArrayEquals(new LifecycleListener[] { listener }, process.findLifecycleListeners());

		process.init();
		process.start();
		assertEquals(LifecycleState.STARTED, process.getState());
		process.stop();
		process.destroy();
		assertEquals(LifecycleState.DESTROYED, process.getState());

		List<LifecycleState> states = new ArrayList<LifecycleState>();
		for (LifecycleEvent event : heard) {
			assertSame(process, event.getLifecycle());
			states.add(event.getState());
		}
		// values() lists INITIALIZED, STARTED, STOPPED, DESTROYED in declaration order, so this
		// needs exactly one event per step, in call order.
		assertEquals(Arrays.asList(LifecycleState.values()), states);

		process.removeLifecycleListener(listener);
		assertEquals(0, process.findLifecycleListeners().length);
	}

	@Test
	public void processListenerStartsAfterBindAndStopsFirst() throws Exception {
		// events is static and filled by every listener instance in this JVM, so it is cleared
		// first to see only this process's calls.
		TestListener.events.clear();
		LifeProcess process = new LifeProcess();
		process.init();
		process.start();
		// After init and start only one call is recorded, and it saw a bound channel.
		assertEquals(Arrays.asList("init:true"), TestListener.events);
		process.stop();
		// destroy is recorded while the channel is still bound, so the listener runs before the
		// unbind.
		assertEquals(Arrays.asList("init:true", "destroy:true"), TestListener.events);
		// Only a refused connection passes: a successful connect means stop left the listening
		// socket open.
		try {
			new Socket("127.0.0.1", ServerRequestsTest.PORT).close();
			fail("the port is still open");
		} catch (ConnectException expected) {
		}
	}

}
