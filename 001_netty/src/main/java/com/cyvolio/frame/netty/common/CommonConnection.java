package com.cyvolio.frame.netty.common;

import com.cyvolio.frame.netty.util.SocketUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonConnection {

	private static final Logger log=LoggerFactory.getLogger("client");
	
	private String ip;
	
	private int port;
	
	private int timeout;
	
	private CommonCoder coder = new CommonCoder();

	public CommonConnection(String ip, int port,int timeout) {
		this.ip = ip;
		this.port = port;
		this.timeout=timeout;
	}

	/**
	 * Returns null for a null request or an empty reply. Any encode, send or decode failure is
	 * logged and rethrown as an IOException.
	 */
	public ServerResponse sendRequest(ServerRequest request) throws IOException {
		
		if (request == null) return null;
		
		ServerResponse response = null;
		try {
			byte[] requestData = coder.encodeRequest(request);
			byte[] responseData = SocketUtil.sendRequest(ip, port,timeout, requestData);
			if (responseData != null && responseData.length > 0)response= coder.decodeResponse(responseData);	
		} catch (Exception e) {
			log.error("reqeust exception.{},{},{},{},{}", ip, port,request.getCommand(), request.getParams(),e.getMessage());
			throw new IOException("request exception.", e.getCause());
		} finally {
			// Runs on success and on failure alike, so every request leaves a debug line saying
			// whether a response was decoded.
			log.debug("request:{},{},{},{},{}", ip, port, request.getCommand(), request.getParams(), response!=null);
			if(response!=null)log.debug("response:{},{}", response.getResult(), response.getValues());
		}
		return response;
	}

}
