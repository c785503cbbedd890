package com.cyvolio.frame.netty.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A request frame: the four header bytes, session id, command and body length, then the params.
 * clientip and context are set by the server when the request arrives.
 */
public class ServerRequest extends ServerMessage {

	private int command;
	private Map<String, String> params = new HashMap<String, String>();
	private String clientip;
	private ServerContext context;

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public String getParam(String key) {
		return params.get(key);
	}

	public void setParam(String key, String value) {
		params.put(key, value);
	}

	public String getClientip() {
		return clientip;
	}

	public void setClientip(String clientip) {
		this.clientip = clientip;
	}

	public ServerContext getContext() {
		return context;
	}

	public void setContext(ServerContext context) {
		this.context = context;
	}

}
