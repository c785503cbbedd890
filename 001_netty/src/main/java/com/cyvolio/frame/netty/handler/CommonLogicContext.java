package com.cyvolio.frame.netty.handler;

import com.cyvolio.frame.netty.common.ServerContext;

import org.jboss.netty.channel.group.ChannelGroup;

/**
 * The server's context: the shutdown code and the group of open channels, both set by
 * LifeProcess.init.
 */
public class CommonLogicContext implements ServerContext {

	private String code;

	private ChannelGroup channels;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public ChannelGroup getChannels() {
		return channels;
	}

	public void setChannels(ChannelGroup channels) {
		this.channels = channels;
	}

}
