/*
 * Dispatches each decoded request to a service chosen by its command number, writes the response
 * and then closes the connection. The service table is static and shared, and the handler itself
 * is marked sharable, so one instance can serve every pipeline. An optional filter may reject a
 * request before its service runs. After the write finishes, the service's completion hook is
 * called.
 */
package com.cyvolio.frame.netty.handler;

import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;
import com.cyvolio.frame.netty.filter.CommonFilter;
import com.cyvolio.frame.netty.service.CommonService;
import com.cyvolio.frame.netty.service.ServiceManager;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class CommonLogicHandler extends SimpleChannelHandler {

	private static final Logger log = LoggerFactory.getLogger("server");

	private static final int SERVER_NOT_EXIST_RESULT = 98;
	private static final int EXCEPTION_RESULT = 99;

	/**
	 * Static, so the table is built once, when the class loads, and is shared by every handler
	 * instance and every channel.
	 */
	private static ServiceManager services = new ServiceManager();

	private CommonLogicContext context;

	private CommonFilter filter;

	public CommonLogicHandler(CommonLogicContext context, CommonFilter filter) {
		this.context = context;
		this.filter = filter;
	}

	@Override
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		// Adds each newly opened channel to the context's channel collection.
		context.getChannels().add(e.getChannel());
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
			throws Exception {
		// Logs the error and closes the channel; any failure while closing is swallowed.
		log.error("handler error.{}", e);
		try {
			e.getChannel().close();
		} catch (Exception ex) {
		}
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {

		// Relies on the upstream decoder having produced a ServerRequest; any other message type
		// throws a ClassCastException here.
		ServerRequest request = (ServerRequest) e.getMessage();
		request.setContext(context);

		// The reply copies the request's encoding, encryption, extension fields and session id
		// before any service runs.
		ServerResponse response = new ServerResponse();
		response.setEncode(request.getEncode());
		response.setEncrypt(request.getEncrypt());
		response.setExtend1(request.getExtend1());
		response.setExtend2(request.getExtend2());
		response.setSessionid(request.getSessionid());

		int command = request.getCommand();

		CommonService service = services.getService(command);

		// An unknown command gets result 98, and neither the filter nor any service runs.
		if (service == null) {
			response.setResult(SERVER_NOT_EXIST_RESULT);
			response.setValue("errorinfo", "服务不存在");
			log.info("server doesnot exist.{},{},{}", new Object[] {
					request.getCommand(), request.getParams(),
					request.getClientip() });
		} else {
			try {
				if (filter == null) {
					service.service(request, response);
				} else {
					// When the filter returns false, the service is skipped and the response is
					// written as the filter left it.
					if (filter.filter(request, response)) {
						service.service(request, response);
					} else {
						log.info("server doesnot pass.{},{},{}", new Object[] {
								request.getCommand(), request.getParams(),
								request.getClientip() });
					}
				}

			} catch (Exception ex) {
				// An exception from either the filter or the service sets the result to 99.
				response.setResult(EXCEPTION_RESULT);
				response.setValue("errorinfo", "系统错误");
				log.error("sys error.{},{},{},{}", new Object[] {
						request.getCommand(), request.getParams(),
						request.getClientip(), ex.getMessage() });
			} finally {
				log.debug("request:{},{},{} response:{},{}", new Object[] {
						request.getCommand(), request.getParams(),
						request.getClientip(), response.getResult(),
						response.getValues() });
			}
		}

		// The CLOSE listener shuts the channel once the write completes, so each connection
		// carries exactly one request and one response.
		ChannelFuture f = e.getChannel().write(response);
		f.addListener(ChannelFutureListener.CLOSE);
		// 待请求写完后确认通知服务已经完成
		f.awaitUninterruptibly();
		// The wait above blocks this thread until the write is done; the hook then runs even if
		// the filter rejected the request or the service threw.
		if (service != null)
			service.serviceCompleted(request);
	}

}
