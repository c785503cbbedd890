package com.cyvolio.frame.netty.protocol;

import com.cyvolio.frame.netty.common.CommonCoder;
import com.cyvolio.frame.netty.common.ServerRequest;

import java.net.InetSocketAddress;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Waits for the 16-byte header and the body its last int counts, then decodes the whole frame.
 * Keeps the bytes received so far, so each channel needs its own instance.
 */
public class CommonDecoder extends FrameDecoder {

	private CommonCoder coder = new CommonCoder();

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer)
			throws Exception {
		if (buffer.readableBytes() < CommonCoder.HEAD_LENGTH) return null;
		int length = buffer.getInt(buffer.readerIndex() + CommonCoder.HEAD_LENGTH - 4);
		if (buffer.readableBytes() < CommonCoder.HEAD_LENGTH + length) return null;

		byte[] frame = new byte[CommonCoder.HEAD_LENGTH + length];
		buffer.readBytes(frame);
		ServerRequest request = coder.decodeRequest(frame);
		request.setClientip(((InetSocketAddress) channel.getRemoteAddress()).getAddress().getHostAddress());
		return request;
	}

}
