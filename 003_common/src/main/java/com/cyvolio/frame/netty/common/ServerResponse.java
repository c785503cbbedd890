package com.cyvolio.frame.netty.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A response frame: the request's four header bytes and session id, the result where a request has
 * its command, the body length, then the values.
 */
public class ServerResponse extends ServerMessage {

	private int result;
	private Map<String, String> values = new HashMap<String, String>();

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public Map<String, String> getValues() {
		return values;
	}

	public void setValues(Map<String, String> values) {
		this.values = values;
	}

	public String getValue(String key) {
		return values.get(key);
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

}
