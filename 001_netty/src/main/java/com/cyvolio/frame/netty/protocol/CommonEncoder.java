package com.cyvolio.frame.netty.protocol;

import com.cyvolio.frame.netty.common.CommonCoder;
import com.cyvolio.frame.netty.common.ServerResponse;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;

public class CommonEncoder extends SimpleChannelDownstreamHandler {

	private CommonCoder coder = new CommonCoder();

	@Override
	public void writeRequested(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {

		ServerResponse response = (ServerResponse) e.getMessage();

		// A response with result 0 is never encoded or written: its write completes at once, so the
		// channel closes and the client gets no reply.
		if (response.getResult() != 0) {
			byte[] responseData = coder.encodeResponse(response);
			ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(responseData);
			Channels.write(ctx, e.getFuture(), buffer);
		} else e.getFuture().setSuccess();

	}
}
