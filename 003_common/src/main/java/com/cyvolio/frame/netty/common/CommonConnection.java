/*
 * Performs one request/response exchange over a short-lived socket to a fixed address and timeout.
 * The request is encoded with CommonCoder, sent through SocketUtil, and any reply bytes are
 * decoded as a ServerResponse.
 */
package com.cyvolio.frame.netty.common;

import com.cyvolio.frame.netty.util.SocketUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonConnection {
	private static final Logger log = LoggerFactory.getLogger("client");	
	private String ip;
	private int port;
	private int timeout;
	
	private CommonCoder coder = new CommonCoder();
	
	public CommonConnection(String ip,int port,int timeout){
		this.ip = ip;
		this.port = port;
		this.timeout = timeout;
	}
	
	public ServerResponse sendRequest(ServerRequest req)throws IOException{
		// A null request returns null without sending anything or logging.
		if(req==null){
			return null;
		}
		
		ServerResponse res = null;
		try{
			byte[] bytes = coder.encodeRequest(req);
			byte[] ret = SocketUtil.sendShortLinkRequest(ip, port, timeout, bytes);
			// A null or empty reply yields a null response rather than an error, so callers must
			// check for null.
			if(ret!=null&&ret.length>0){
				res = coder.decodeResponse(ret);
			}
		}catch(Exception e){
			log.error("reqeust exception.{},{},{},{},{}",new Object[]{ip,port,req.getCommand(),req.getParams(),e.getMessage()});
			// Any failure, including encode or decode errors, surfaces as IOException carrying the
			// original exception.
			throw new IOException("request exception.",e);
		}finally{
			// Runs on success and failure alike, recording whether a response was decoded.
			log.debug("request:{},{},{},{},{}",new Object[]{ip,port,req.getCommand(),req.getParams(),res!=null});
			if(res!=null){
				log.debug("response:{},{}",new Object[]{res.getResult(),res.getValues()});
			}
		}
		return res;
	}
}
