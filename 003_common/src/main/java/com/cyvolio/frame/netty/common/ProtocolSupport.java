/*
 * Serializes a string map into length-prefixed bytes and parses such bytes back into a HashMap,
 * both using a caller-named charset. Each entry is a 4-byte big-endian key length, the key bytes,
 * a 4-byte value length and the value bytes. Encode and decode share no state, and any failure
 * surfaces as IllegalStateException carrying only the cause's message.
 */
package com.cyvolio.frame.netty.common;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * 协议支持
 */
public class ProtocolSupport {

	/**
	 * 通用字节编码器 &nbsp;<br/>
	 * map对象内容数据结构为：key长度(int,固定4字节) + key内容(String) + value长度(int,固定4字节) + value值(String)
	 * @param encode 编码
	 * @param data 待编码数据
	 */
	public byte[] encode(String encode, Map<String, String> data){
		if(data == null || data.size() == 0){
			return new byte[0];
		}else{
			try {
				int idx = -1;
				int length = 0;
				// One slot per entry; slots for skipped null entries stay null and are left out
				// when concatenating.
				ByteBuffer[] buffers = new ByteBuffer[data.size()];
				for(Map.Entry<String,String> entry : data.entrySet()){
					idx++;

					String key = entry.getKey();
					String value = entry.getValue();

					//key或value为null的条目跳过，不写入
					if(key != null && value != null){
						byte[] keybytes = key.getBytes(encode);
						byte[] valuebytes = value.getBytes(encode);
						// Worked size: key "a" and value "bc" in UTF-8 give 4+4+1+2 = 11 bytes.
						int size = Integer.BYTES + Integer.BYTES + keybytes.length + valuebytes.length;
						//单元块：4字节(key的长度) + key数据块 + 4字节(value的长度) + value数据块
						buffers[idx] = ByteBuffer.allocate(size);
						buffers[idx].putInt(keybytes.length);
						if(keybytes.length > 0){
							buffers[idx].put(keybytes);
						}

						buffers[idx].putInt(valuebytes.length);
						if(valuebytes.length > 0){
							buffers[idx].put(valuebytes);
						}
						// Flip resets position to 0 so out.put copies the whole block.
						buffers[idx].flip();
						length = length + size;
					}
				}
				ByteBuffer out = ByteBuffer.allocate(length);
				for(ByteBuffer buf : buffers){
					if(buf != null){
						out.put(buf);
					}
				}
				return out.array();
			} catch (Exception e) {
				// An unknown charset name from getBytes ends up here.
				throw new IllegalStateException(e.getMessage());
			}
		}
	}

	/**
	 * 通用字节解码器&nbsp;<br/>
	 * map对象内容数据结构为：key长度(int,固定4字节) + key内容(String) + value长度(int,固定4字节) + value值(String)
	 * @param encode 编码
	 * @param data 待解码数据
	 */
	public Map<String, String> decode(String encode, byte[] data){
		Map<String, String> map = new HashMap<String, String>();
		if(data == null || data.length == 0){
			return map;
		}else{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			try {
				while(buffer.remaining() > 0){
					int remaining = buffer.remaining();
					// Each entry needs at least its two length fields, so fewer than 8 trailing
					// bytes are rejected.
					if(remaining < Integer.BYTES + Integer.BYTES){
						throw new IllegalStateException("data remaining " + remaining);
					}
					int keylen = buffer.getInt();
					if(keylen < 0){
						throw new IllegalStateException("key length invalid: " + keylen);
					}
					// The value length field must still fit after the key, so the key may use only
					// remaining minus 8 bytes.
					if(keylen > (remaining - Integer.BYTES - Integer.BYTES)){
						throw new IllegalStateException("key length exceed: " + keylen + ">" + (remaining - Integer.BYTES - Integer.BYTES));
					}
					String key = "";
					if(keylen > 0){
						byte[] keybytes = new byte[keylen];
						buffer.get(keybytes);
						key = new String(keybytes, encode);
					}
					int valuelen = buffer.getInt();
					if(valuelen < 0){
						throw new IllegalStateException("value length invalid: " + valuelen);
					}
					if(valuelen > (remaining - Integer.BYTES - Integer.BYTES - keylen)){
						throw new IllegalStateException("value length exceed: " + valuelen + ">" + (remaining - Integer.BYTES - Integer.BYTES - keylen));
					}
					String value = "";
					if(valuelen > 0){
						byte[] valuebytes = new byte[valuelen];
						buffer.get(valuebytes);
						value = new String(valuebytes, encode);
					}

					//组装
					map.put(key, value);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage());
			}
			return map;
		}
	}

}
