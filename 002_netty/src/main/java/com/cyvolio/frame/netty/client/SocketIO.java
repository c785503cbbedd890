package com.cyvolio.frame.netty.client;

import java.io.IOException;

/**
 * socket通信操作接口
 *
 */
public interface SocketIO {

	/**
	 * 读取指定长度的字节数组
	 */
    public byte[] readBytes(int length) throws IOException;
	/**
	 * 读取一行
	 */
    public String readLine() throws IOException;

	/**
	 * 输出字节数组数据流
	 */
	public void write(byte[] data) throws IOException;

	/**
	 * 刷新输出流
	 */
	public void flush() throws IOException;

	/**
	 * 关闭socket
	 */
    public void close() throws IOException;

}
