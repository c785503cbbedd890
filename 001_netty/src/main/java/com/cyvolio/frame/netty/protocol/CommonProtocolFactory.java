/*
 * Creates one decoder and one encoder per factory and hands back those same instances on every
 * call.
 */
package com.cyvolio.frame.netty.protocol;

import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelUpstreamHandler;

public class CommonProtocolFactory {

	private CommonDecoder decoder = new CommonDecoder();
	private CommonEncoder encoder = new CommonEncoder();

	public ChannelDownstreamHandler getEncoder() {
		return encoder;
	}

	public ChannelUpstreamHandler getDecoder() {
		return decoder;
	}

}
