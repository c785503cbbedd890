/*
 * Sends a shutdown request to a running server and logs the outcome. The request carries command 0
 * and the given code as its "code" parameter; LifeProcess.init generates that code and writes it
 * to code.properties.
 */
package com.cyvolio.frame.netty;

import com.cyvolio.frame.netty.common.CommonConnection;
import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownMain {

	private static final Logger log = LoggerFactory.getLogger("client");
	
	private static final int SHUTDOWN_COMMAND=0;
	
	public static void main(String[] args) {
		// All four arguments are positional; with fewer, only the usage line is logged and nothing
		// is sent.
		if (args == null || args.length < 4) {
			log.info("usage:ip port timeout code");
			return;
		}
		try {
			String ip = args[0];
			int port = Integer.parseInt(args[1]);
			int timeout = Integer.parseInt(args[2]);
			String code = args[3];

			CommonConnection connection = new CommonConnection(ip, port, timeout);
			ServerRequest request = new ServerRequest();
			request.setCommand(SHUTDOWN_COMMAND);
			request.setParam("code", code);
			ServerResponse response = connection.sendRequest(request);
			if (response != null) {
				// A result of 1 counts as success; any other result is logged with the response's
				// errorinfo value.
				if (response.getResult() == 1)
					log.info("shutdown request success.");
				else
					log.info("shutdown request fail.{},{}", response.getResult(), response.getValue("errorinfo"));
			} else {
				// A null response is also logged as success.
				log.info("shutdown request success.");
			}
		} catch (Exception e) {
			// A non-numeric port or timeout, or a failed send, ends up here.
			log.error("shutdown request exception.", e);
		}
	}

}
