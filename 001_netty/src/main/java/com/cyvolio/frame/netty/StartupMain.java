/*
 * Starts the server through LifeProcess, init first and then start, and registers a JVM shutdown
 * hook that calls stop when the process exits.
 */
package com.cyvolio.frame.netty;

import com.cyvolio.frame.netty.core.LifeProcess;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartupMain {

	private static final Logger log = LoggerFactory.getLogger(StartupMain.class);

	public static void main(String[] args) {

		final LifeProcess lifeProcess = new LifeProcess();
		try {

			lifeProcess.init();
			lifeProcess.start();

			log.info("server starts up successfully.");

			// The hook is registered only after start succeeds, so a failed start never runs stop.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						log.info("server will shut down.");
						lifeProcess.stop();
					} catch (Exception e) {
						log.error("shut down exception.", e);
					}
				}
			});

		} catch (Exception e) {
			log.error("start up exception.", e);
			// A failed init or start exits with status 1.
			System.exit(1);
		}
	}

}
