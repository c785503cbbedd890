/*
 * Sends one request per new connection. socketRequest encodes the parameter map and opens a
 * ShortSocketIO to host and port. It writes a 16-byte head and the parameters, then reads the
 * 16-byte reply head and the key/value body that head announces. The connection is closed in
 * finally. Each call uses its own buffers and connection, and the three fields are written only in
 * the constructor.
 */
package com.cyvolio.frame.netty.client;

import com.cyvolio.frame.netty.common.EncodeSet;
import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短连接客户端,多线程安全
 *
 */
public class NioShortSocketClient implements BlockSocketClient<ServerRequest, ServerResponse>{
	
	private static final Logger log = LoggerFactory.getLogger("client");

	//params字节缓存的初始大小，用于组装params
	private static final int CACHE_SIZE = 2048;
	
	//请求或应答的包头长度
	private static final int HEAD_LENGTH = 16;
	
	
	//主机ip或name
	private String host;
	//主机端口
	private int port;
	//主机超时时间
	private int timeout;
	
	
	/**
	 * @param host 服务端ip
	 * @param port 服务端端口
	 * @param timeout 超时时间,单位毫秒
	 */
	public NioShortSocketClient(String host, int port, int timeout ) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}
	
	
	@Override
	public ServerResponse socketRequest(ServerRequest request) throws IOException {
		if(request == null){
			throw new NullPointerException("reqeust");
		}
		String encode = EncodeSet.encodeOf(request.getEncode());
		ServerResponse response = null;
		ShortSocketIO socket = null;
		try{
			//params转成字节流
			ByteBuffer paramBuffer = ByteBuffer.allocate(CACHE_SIZE);
			Map<String, String> params = request.getParams();
			if(params != null){
				for(Map.Entry<String, String> entry : params.entrySet()){
					String key = entry.getKey();
					String value = entry.getValue();
					// Null keys or values are skipped, so only complete pairs are counted in the
					// length field.
					if(key == null || value == null){
						continue;
					}
					byte[] keyBytes = key.getBytes(encode);
					byte[] valueBytes = value.getBytes(encode);
					// With an empty 2048-byte buffer, a 5000-byte entry needs 5008 bytes with its
					// prefixes, so the buffer doubles to 4096 and then to 8192 before it fits.
					while(paramBuffer.remaining() < 2*4+keyBytes.length+valueBytes.length){
						ByteBuffer newBuffer = ByteBuffer.allocate(paramBuffer.capacity()*2);
						paramBuffer.flip();
						newBuffer.put(paramBuffer);
						paramBuffer = newBuffer;
					}
					//key length
					paramBuffer.putInt(keyBytes.length);
					//key data
					paramBuffer.put(keyBytes);
					
					//value length
					paramBuffer.putInt(valueBytes.length);
					//value data
					paramBuffer.put(valueBytes);
				}
			}
			paramBuffer.flip();//读模式
			
			//request below
			socket = new ShortSocketIO(host, port, timeout);
			ByteBuffer reqBuffer = ByteBuffer.allocate(HEAD_LENGTH + paramBuffer.remaining());
			reqBuffer.put(request.getEncode());
			reqBuffer.put(request.getEncrypt());
			reqBuffer.put(request.getExtend1());
			reqBuffer.put(request.getExtend2());
			reqBuffer.putInt(request.getSessionid());
			reqBuffer.putInt(request.getCommand());
			// This is read after the flip, so it is exactly the number of parameter bytes appended
			// next.
			reqBuffer.putInt(paramBuffer.remaining());//length
			reqBuffer.put(paramBuffer);
			//send
			socket.write(reqBuffer.array());
			socket.flush();
			
			//response below
			response = new ServerResponse();
			//head
			ByteBuffer headBuffer = ByteBuffer.wrap(socket.readBytes(HEAD_LENGTH));
			response.setEncode(headBuffer.get());
			response.setEncrypt(headBuffer.get());
			response.setExtend1(headBuffer.get());
			response.setExtend2(headBuffer.get());
			response.setSessionid(headBuffer.getInt());
			response.setResult(headBuffer.getInt());
			// This length tells readBytes how many body bytes to fetch, and the reply values are
			// parsed only from that slice.
			int length = headBuffer.getInt();
			response.setLength(length);
			//data
			Map<String, String> values = new HashMap<String, String>();
			if(length > 0){
				ByteBuffer valueBuffer = ByteBuffer.wrap(socket.readBytes(length));
				encode = EncodeSet.encodeOf(response.getEncode());
				// The loop ends only when the body is consumed exactly; fewer than 8 leftover
				// bytes throw rather than being ignored.
				while(valueBuffer.remaining() > 0){
					int remaining = valueBuffer.remaining();
					if(remaining < 8) throw new IllegalStateException("data remaining " + remaining);
					
					int keyLen = valueBuffer.getInt();
					if(keyLen > remaining - 8) throw new IllegalStateException("key length exceed: " + keyLen + ">" + (remaining-8));
					
					String key = "";
					if(keyLen > 0){
						byte[] keyBytes = new byte[keyLen];
						valueBuffer.get(keyBytes);
						key = new String(keyBytes, encode);
					}
					
					int valueLen = valueBuffer.getInt();
					// The bound is the bytes left after both prefixes and the key: with 30
					// remaining and keyLen 10, at most 12 value bytes are allowed.
					if(valueLen > remaining - 8 - keyLen) throw new IllegalStateException("value length exceed: " + valueLen + ">" + (remaining-8-keyLen));
					
					String value = "";
					if(valueLen > 0){
						byte[] valueBytes = new byte[valueLen];
						valueBuffer.get(valueBytes);
						value = new String(valueBytes, encode);
					}
					
					values.put(key, value);
				}
			}
			response.setValues(values);
			log.debug("{}:{} {},{}-->{},{}", host, port, request.getCommand(), request.getParams(), response.getResult(), response.getValues());
		} catch (IOException e) {
            log.error("exception.{}:{} {},{},{}", host, port, request.getCommand(), request.getParams(), e.getMessage());
        	// The connection belongs to this call alone, so there is no destroy step; the close in
        	// finally covers both failure and success.
        	throw e;
        } finally{
            if (socket != null) socket.close();
		}
		return response;
	}
}
