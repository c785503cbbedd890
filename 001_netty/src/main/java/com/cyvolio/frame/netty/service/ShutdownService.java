/*
 * Stops the JVM when asked from a local address with the matching code; any other request gets
 * result 99.
 */
package com.cyvolio.frame.netty.service;

import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;
import com.cyvolio.frame.netty.handler.CommonLogicContext;

public class ShutdownService extends DefaultCommonService {

	private static final String PERMISSION_IP1 = "127.0.0.1";
	private static final String PERMISSION_IP2 = "localhost";

	@Override
	public void service(ServerRequest request, ServerResponse response) throws ServiceException {

		final CommonLogicContext context = (CommonLogicContext) request.getContext();

		if (((request.getClientip().equals(PERMISSION_IP1)) || (request.getClientip().equals(PERMISSION_IP2)))
				&& context.getCode().equals(request.getParam("code"))) {

			response.setResult(1);
			response.setValue("errorinfo", "success");

			log.info("shutdown success,system will exist.");

			// Exits before service returns, so the handler never writes the result-1 response set
			// above.
			System.exit(0);
		} else {
			response.setResult(99);
			response.setValue("errorinfo", "code or ip error.");
			log.info("shutdown fail.{},{}", request.getClientip(), request.getParam("code"));
		}
	}

}
