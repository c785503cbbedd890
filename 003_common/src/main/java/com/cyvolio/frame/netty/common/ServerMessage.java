package com.cyvolio.frame.netty.common;

/**
 * The header both frames carry: four flag bytes, the session id and the body length. The first
 * byte picks the body's charset through EncodeSet.
 */
public abstract class ServerMessage {

	private byte encode;
	private byte encrypt;
	private byte extend1;
	private byte extend2;
	private int sessionid;
	private int length;

	public byte getEncode() {
		return encode;
	}

	public void setEncode(byte encode) {
		this.encode = encode;
	}

	public byte getEncrypt() {
		return encrypt;
	}

	public void setEncrypt(byte encrypt) {
		this.encrypt = encrypt;
	}

	public byte getExtend1() {
		return extend1;
	}

	public void setExtend1(byte extend1) {
		this.extend1 = extend1;
	}

	public byte getExtend2() {
		return extend2;
	}

	public void setExtend2(byte extend2) {
		this.extend2 = extend2;
	}

	public int getSessionid() {
		return sessionid;
	}

	public void setSessionid(int sessionid) {
		this.sessionid = sessionid;
	}

	public void setLength(int length) {
		this.length = length;
	}

}
