/*
 * ProcessListener for the tests: it records each init and destroy call in a shared static list,
 * together with whether any channel in the context's group is bound, and prints the same line so a
 * child JVM's output shows it too.
 */
package com.cyvolio.frame.netty;

import com.cyvolio.frame.netty.common.ServerContext;
import com.cyvolio.frame.netty.core.ProcessListener;
import com.cyvolio.frame.netty.handler.CommonLogicContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jboss.netty.channel.Channel;

/**
 * The tests' listener: records, and prints, each call with whether the server channel is bound.
 */
public class TestListener implements ProcessListener {

	/**
	 * Copy-on-write, so the test thread can read and clear it while other threads add.
	 */
	static final List<String> events = new CopyOnWriteArrayList<String>();

	@Override
	public void init(ServerContext context) {
		record("init", context);
	}

	@Override
	public void destroy(ServerContext context) {
		record("destroy", context);
	}

	private static void record(String call, ServerContext context) {
		boolean bound = false;
		// The cast ties this listener to CommonLogicContext; bound is true if any channel in the
		// group is bound, and false for an empty group.
		for (Channel channel : ((CommonLogicContext) context).getChannels())
			bound |= channel.isBound();
		events.add(call + ":" + bound);
		System.out.println("listener " + call + ":" + bound);
	}

}
