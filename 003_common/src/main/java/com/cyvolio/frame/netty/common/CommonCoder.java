/*
 * Turns requests and responses into byte frames and back. Each frame has a 16-byte big-endian
 * header (four single-byte flags, session id, command or result, body length) followed by the
 * body. Request bodies are written here as length-prefixed key/value pairs. Response bodies, and
 * the bodies of both decoded types, go through the shared ProtocolSupport.
 */
package com.cyvolio.frame.netty.common;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;

public class CommonCoder {
	/**
	 * Header size: four flag bytes plus three 4-byte ints, giving 4 + 4 + 4 + 4 = 16.
	 */
	public final static int HEAD_LENGTH = 4*4;
	
	private final static int CACHE_SIZE = 1024;
	private ProtocolSupport support = new ProtocolSupport();
	
	/**
	 * 对请求进行编码
	 * @param req
	 * @return
	 */
	public byte[] encodeRequest(ServerRequest req){
		try{
			// The charset is taken from the request's encode byte, so decoding must read that same
			// byte back to pick a matching charset.
			String encode = EncodeSet.encodeOf(req.getEncode());
			ByteBuffer buffer = ByteBuffer.allocate(CACHE_SIZE);
			Map<String,String> params = req.getParams();
			if(params!=null){
				for(Map.Entry<String,String> entry:params.entrySet()){
					String k  = entry.getKey();
					String v = entry.getValue();
					// Entries with a null key or null value are dropped silently, not encoded as
					// empty.
					if(k==null||v==null){
						continue;
					}
					byte[] kb = k.getBytes(encode);
					byte[] vb = v.getBytes(encode);
					// Each entry needs two 4-byte length prefixes plus its bytes. Example:
					// capacity 1024, position 1000, key 10 and value 30 bytes need 48 but only 24
					// remain, so the new capacity is max(2048, 1048) = 2048.
					if(buffer.remaining()<4+4+kb.length+vb.length){
						// grow enough to hold this entry even if doubling is not sufficient
						ByteBuffer b = ByteBuffer.allocate(Math.max(buffer.capacity()*2, buffer.position()+4+4+kb.length+vb.length));
						// Flipping limits the copy to the bytes written so far, so b keeps the
						// same position the entries continue from.
						buffer.flip();
						b.put(buffer);
						buffer = b;
					}
					buffer.putInt(kb.length);
					buffer.put(kb);
					buffer.putInt(vb.length);
					buffer.put(vb);
				}
			}
			// After the flip, remaining() is the exact body length, used both for sizing and for
			// the length field.
			buffer.flip();
			
			// Sized exactly to header plus body, so array() below returns the frame with no
			// trailing bytes.
			ByteBuffer reqBuffer = ByteBuffer.allocate(HEAD_LENGTH+buffer.remaining());
			reqBuffer.put(req.getEncode());
			reqBuffer.put(req.getEncrypt());
			reqBuffer.put(req.getExtend1());
			reqBuffer.put(req.getExtend2());
			reqBuffer.putInt(req.getSessionid());
			reqBuffer.putInt(req.getCommand());
			reqBuffer.putInt(buffer.remaining());
			reqBuffer.put(buffer);
			
			return reqBuffer.array();
		}catch(IOException e){
			// The charset lookup by name can fail with an IOException subtype, which is rethrown
			// unchecked with only its message.
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	/**
	 * 对响应包进行编码
	 * @param res
	 * @return
	 */
	public byte[] encodeResponse(ServerResponse res){
		byte[] data = support.encode(EncodeSet.encodeOf(res.getEncode()), res.getValues());
		ByteBuffer buffer = ByteBuffer.allocate(HEAD_LENGTH+data.length);
		buffer.put(new byte[]{res.getEncode(),res.getEncrypt(),res.getExtend1(),res.getExtend2()});
		buffer.putInt(res.getSessionid());
		buffer.putInt(res.getResult());
		buffer.putInt(data.length);
		buffer.put(data);
		return buffer.array();
	}
	
	public ServerRequest decodeRequest(byte[] bts){
		ServerRequest req = new ServerRequest();
		ByteBuffer buffer = ByteBuffer.wrap(bts);
		// Input shorter than the 16-byte header makes these reads throw BufferUnderflowException.
		req.setEncode(buffer.get());
		req.setEncrypt(buffer.get());
		req.setExtend1(buffer.get());
		req.setExtend2(buffer.get());
		req.setSessionid(buffer.getInt());
		req.setCommand(buffer.getInt());
		int len = buffer.getInt();
		req.setLength(len);
		// Rejects a declared length that is negative or exceeds the bytes actually present before
		// allocating an array of that size.
		checkBodyLength(buffer, len);
		byte[] data = new byte[len];
		buffer.get(data);
		
		Map<String,String> map = support.decode(EncodeSet.encodeOf(req.getEncode()), data);
		req.setParams(map);
		return req;
	}
	
	public ServerResponse decodeResponse(byte[] bts){
		ServerResponse res = new ServerResponse();
		ByteBuffer buffer = ByteBuffer.wrap(bts);
		res.setEncode(buffer.get());
		res.setEncrypt(buffer.get());
		res.setExtend1(buffer.get());
		res.setExtend2(buffer.get());
		res.setSessionid(buffer.getInt());
		res.setResult(buffer.getInt());
		int len = buffer.getInt();
		res.setLength(len);
		checkBodyLength(buffer, len);
		byte[] data = new byte[len];
		buffer.get(data);
		
		Map<String,String> map = support.decode(EncodeSet.encodeOf(res.getEncode()), data);
		res.setValues(map);
		return res;
	}
	
	private static void checkBodyLength(ByteBuffer buffer, int len){
		if(len<0||len>buffer.remaining()){
			throw new BufferUnderflowException();
		}
	}
}
