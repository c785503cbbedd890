/*
 * Runs each request over a fresh short-lived Netty 3 connection. socketRequest connects, writes
 * the ServerRequest, which ClientEncode turns into a 16-byte header plus length-prefixed key/value
 * pairs. It then waits for the channel to close. ClientDecode parses the reply into a
 * ServerResponse, and ClientHandler stores it and closes the channel, which ends the wait. The
 * channel factory and its thread pools are static, so the static destroy releases them for every
 * instance.
 */
package com.cyvolio.frame.netty.client;

import com.cyvolio.frame.netty.common.EncodeSet;
import com.cyvolio.frame.netty.common.ServerRequest;
import com.cyvolio.frame.netty.common.ServerResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.jboss.netty.handler.codec.replay.ReplayingDecoder;
import org.jboss.netty.handler.codec.replay.VoidEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阻塞(等待服务器返回),使用短连接
 *
 */
public class NettyShortSocketClient implements BlockSocketClient <ServerRequest, ServerResponse>{
	
	private static final Logger log = LoggerFactory.getLogger("client");
	private static final String DECODE_NAME = "decode";
	private static final String ENCODE_NAME = "encode";
	private static final String HANDLER_NAME = "handler";
	
	/**
	 * Shared by all instances; after destroy releases it, no client can connect.
	 */
	private static ChannelFactory channelFactory = 
        new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool());
	/**
	 * Builds a new decoder and handler for each channel, since both keep per-connection state; the
	 * encoder instance is shared.
	 */
	private static ChannelPipelineFactory pipelineFactory = new ClientChannelPipelineFactory();
	private ClientBootstrap bootstrap = new ClientBootstrap(channelFactory);
	
	public NettyShortSocketClient(String host, int port, int timeout){
		bootstrap.setPipelineFactory(pipelineFactory);
        bootstrap.setOption("reuseAddress", true);
        bootstrap.setOption("tcpNoDelay", true);
        bootstrap.setOption("soLinger", -1);	
        bootstrap.setOption("keepAlive", false);
        // Stored here and read back by socketRequest as the time in ms to wait for the reply.
        bootstrap.setOption("soTimeout", timeout);
        bootstrap.setOption("remoteAddress", new InetSocketAddress(host, port));
	}

	@Override
	public ServerResponse socketRequest(ServerRequest serverRequest) throws IOException {
		ChannelFuture future=bootstrap.connect();
        int timeout=(Integer)bootstrap.getOption("soTimeout");
        Channel channel=future.awaitUninterruptibly().getChannel();
        if (!future.isSuccess()) {
            throw new IOException(future.getCause().getMessage(),future.getCause());
        }
        channel.write(serverRequest);
        // The close future completes when ClientHandler closes the channel, after a reply or an
        // error. If the channel closed without a reply, response is still null and null is
        // returned.
        boolean finish=channel.getCloseFuture().awaitUninterruptibly(timeout);
        if (!finish){
        	channel.close();
        	throw new IOException("read timeout.");
        }
        // Each channel has its own handler, so this is the response for this request only.
        ClientHandler clientHandler=(ClientHandler)channel.getPipeline().get(HANDLER_NAME);
		return clientHandler.response;
	}
	
	public static void destroy(){
		channelFactory.releaseExternalResources();
	}
	
	static class ClientChannelPipelineFactory implements ChannelPipelineFactory {
		private ClientEncode encode = new ClientEncode();
		@Override
		public ChannelPipeline getPipeline() throws Exception {
	        ChannelPipeline pipeline = Channels.pipeline();
	        pipeline.addLast(DECODE_NAME, new ClientDecode());
	        pipeline.addLast(HANDLER_NAME, new ClientHandler());
	        pipeline.addLast(ENCODE_NAME, encode);
	        return pipeline;
        }
	}
	
	/**
	 * As a ReplayingDecoder, a read past the data received so far aborts decode, which is rerun
	 * from the start when more bytes arrive. Layout: four single bytes, then sessionid, result and
	 * body length as ints.
	 */
	static class ClientDecode extends ReplayingDecoder<VoidEnum>{
		@Override
        protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer, VoidEnum e) throws Exception {
			//头部16字节
			byte encode = buffer.readByte();
			byte encrypt = buffer.readByte();
			byte extend1 = buffer.readByte();
			byte extend2 = buffer.readByte();
			int sessionid = buffer.readInt();
			int result = buffer.readInt();
			int length = buffer.readInt();

			Map<String,String> values = new HashMap<String,String>();
			int index = buffer.readerIndex();
			byte[] temp = null;
			int remaining = 0;
			int keyLen = 0;
			String key = null;
			int valueLen = 0;
			String value = null;
			// Each entry is a 4-byte key length, the key bytes, a 4-byte value length and the
			// value bytes. Key "a" with value "bc" in a one-byte charset takes 4+1+4+2 = 11 bytes.
			while (buffer.readerIndex()<length + index){
				remaining = length + index - buffer.readerIndex();
				// Every entry needs at least 8 bytes for its two length fields.
				if (remaining < 8)
					throw new IllegalStateException("data remaining "+remaining);
				keyLen = buffer.readInt();
				// Keeps the key plus both length fields within the body.
				if (keyLen > remaining - 8)
					throw new IllegalStateException("key length exceed: "+keyLen+">"+(remaining - 8));
				key = "";
				if (keyLen > 0){
					temp = new byte[keyLen];
					buffer.readBytes(temp);
					key = new String(temp,EncodeSet.encodeOf(encode));
				}

				valueLen = buffer.readInt();
				if (valueLen > remaining - 8 - keyLen)
					throw new IllegalStateException("value length exceed: "+valueLen+">"+(remaining - 8 - keyLen));
				value = "";
				if (valueLen > 0){
					temp = new byte[valueLen];
					buffer.readBytes(temp);
					value = new String(temp,EncodeSet.encodeOf(encode));
				}
				
				// On a duplicate key, the later value wins.
				values.put(key, value);
			}
			
			ServerResponse serverResponse = new ServerResponse();
			serverResponse.setEncode(encode);
			serverResponse.setEncrypt(encrypt);
			serverResponse.setExtend1(extend1);
			serverResponse.setExtend2(extend2);
			serverResponse.setSessionid(sessionid);
			serverResponse.setResult(result);
			serverResponse.setLength(length);
			serverResponse.setValues(values);
			return serverResponse;
		}
	}
	
	/**
	 * Writes the same layout ClientDecode reads, with the command int placed where a reply carries
	 * result.
	 */
	static class ClientEncode extends OneToOneEncoder {
		public static final int HEAD_LENGTH = 16;
		public static final int BUFFER_ESTIMATED_LENGTH = 1024;

		@Override
		protected Object encode(ChannelHandlerContext ctx, Channel channel,
				Object obj) throws Exception {
			if (obj instanceof ServerRequest){
				ServerRequest serverRequest = (ServerRequest)obj;
				int length = 0;
				Map<String,String> data = serverRequest.getParams();
				ChannelBuffer fieldBuffer = ChannelBuffers.dynamicBuffer(BUFFER_ESTIMATED_LENGTH);
				if (data != null && data.size()>0){
					String encode = EncodeSet.encodeOf(serverRequest.getEncode());
					for (Map.Entry<String, String> entry : data.entrySet()){
						String key = entry.getKey();
						String value = entry.getValue();
						// Skipped entries are not counted in length either, so the header matches
						// the body.
						if (key == null || value == null)
							continue;
						byte[] keyBytes = key.getBytes(encode);
						byte[] valueBytes = value.getBytes(encode);
						// Two 4-byte length fields plus both byte arrays.
						int fieldLen = keyBytes.length + valueBytes.length + 8;
						fieldBuffer.writeInt(keyBytes.length);
						if (keyBytes.length > 0){
							fieldBuffer.writeBytes(keyBytes);
						}
						fieldBuffer.writeInt(valueBytes.length);
						if (valueBytes.length > 0){
							fieldBuffer.writeBytes(valueBytes);
						}
						length += fieldLen;
					}
				}
				// Sized to exactly the header plus the body.
				ChannelBuffer buffer = ChannelBuffers.buffer(HEAD_LENGTH + length);
				buffer.writeByte(serverRequest.getEncode());
				buffer.writeByte(serverRequest.getEncrypt());
				buffer.writeByte(serverRequest.getExtend1());
				buffer.writeByte(serverRequest.getExtend2());
				buffer.writeInt(serverRequest.getSessionid());
				buffer.writeInt(serverRequest.getCommand());

				buffer.writeInt(length);
				if (length > 0){
					buffer.writeBytes(fieldBuffer);
				}
				return buffer;
			} else {
	            return null;
	        }
		}
		
	}
	
	/**
	 * One per channel; socketRequest reads response after the channel closes.
	 */
	static class ClientHandler extends SimpleChannelUpstreamHandler{
		ServerResponse response;
		
		@Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
			response = (ServerResponse)e.getMessage();
			// Closing here is what ends socketRequest's wait on the close future.
			e.getChannel().close();
        }
		
		@Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
			// Builds the stack trace as text, because the log call gets the event and this string
			// as format arguments.
			StringBuffer sb = new StringBuffer();
			if (e.getCause() != null){
				StackTraceElement[] eles = e.getCause().getStackTrace();
				if (eles != null){
				  for (StackTraceElement ele : eles){
					sb.append("\n\tat "+ele.toString());
				  }
				}
			}
        	log.error("handler error.{}{}", e, sb.toString());
        	try{
        		// Closing ends socketRequest's wait early instead of making it run to the timeout.
        		e.getChannel().close();
        	}catch(Exception exc){}
        }
	}
	
}
