package com.cyvolio.frame.netty.common;

import java.nio.ByteBuffer;

/**
 * Frames each message as a 16-byte header followed by a key/value body. ByteBuffer writes the ints
 * big-endian.
 */
public class CommonCoder {

    // 请求或者响应 头部（数据长度统计）
    public static final int HEAD_LENGTH = 16 ; // 16
    // 请求或者响应 编码属性「16Byte」（Byte(1) + Byte(1) + Byte(1) + Byte(1) + int(4) + int(4) + int(4)）
    // 16Byte 编码Byte(1) 加密Byte(1) 扩展预留1Byte 扩展预留2Byte 消息唯一标识ID(4Byte) 命令CMD(4Byte) 消息体长度(4Byte)
    private ProtocolSupport support = new ProtocolSupport();

    /**
     * 对请求进行编码
     */
    public byte[] encodeRequest(ServerRequest sreq){
        byte[] body = support.encode(EncodeSet.encodeOf(sreq.getEncode()), sreq.getParams());
        // The buffer is sized exactly, so array() is the whole frame. For example, a 10-byte body
        // gives a 26-byte array with 10 in the length field.
        ByteBuffer out = ByteBuffer.allocate(HEAD_LENGTH + body.length);
        // The first header byte picks the body charset through EncodeSet, so it must match the
        // code used to encode the body.
        byte[] property = new byte[]{sreq.getEncode(), sreq.getEncrypt(), sreq.getExtend1(), sreq.getExtend2()};
        out.put(property);
        out.putInt(sreq.getSessionid());
        out.putInt(sreq.getCommand());
        out.putInt(body.length);
        out.put(body);
        return out.array();
    }

    /**
     * 对响应进行编码
     */
    public byte[] encodeResponse(ServerResponse sresp){
        byte[] body = support.encode(EncodeSet.encodeOf(sresp.getEncode()), sresp.getValues());
        ByteBuffer out = ByteBuffer.allocate(HEAD_LENGTH + body.length);
        byte[] property = new byte[]{sresp.getEncode(), sresp.getEncrypt(), sresp.getExtend1(), sresp.getExtend2()};
        out.put(property);
        out.putInt(sresp.getSessionid());
        // Responses carry the result code in the slot that requests use for the command.
        out.putInt(sresp.getResult());
        out.putInt(body.length);
        out.put(body);
        return out.array();
    }

    /**
     * 对请求进行解码
     */
    public ServerRequest decodeRequest(byte[] data){
        ServerRequest sreq = new ServerRequest();
        // Input shorter than the 16-byte header fails with BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        sreq.setEncode(buffer.get());
        sreq.setEncrypt(buffer.get());
        sreq.setExtend1(buffer.get());
        sreq.setExtend2(buffer.get());
        sreq.setSessionid(buffer.getInt());
        sreq.setCommand(buffer.getInt());
        int length = buffer.getInt();
        // Negative or overlong lengths are rejected before allocating. Any bytes after the body
        // are ignored.
        if(length < 0 || length > buffer.remaining()){
            throw new IllegalStateException("body length invalid: " + length + ", remaining " + buffer.remaining());
        }
        sreq.setLength(length);
        byte[] body = new byte[length];
        buffer.get(body);

        sreq.setParams(support.decode(EncodeSet.encodeOf(sreq.getEncode()), body));
        return sreq;
    }

    /**
     * 对响应进行解码
     */
    public ServerResponse decodeResponse(byte[] data){
        ServerResponse sresp = new ServerResponse();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        sresp.setEncode(buffer.get());
        sresp.setEncrypt(buffer.get());
        sresp.setExtend1(buffer.get());
        sresp.setExtend2(buffer.get());
        sresp.setSessionid(buffer.getInt());
        sresp.setResult(buffer.getInt());
        int length = buffer.getInt();
        if(length < 0 || length > buffer.remaining()){
            throw new IllegalStateException("body length invalid: " + length + ", remaining " + buffer.remaining());
        }
        sresp.setLength(length);
        byte[] body = new byte[length];
        buffer.get(body);
        sresp.setValues(support.decode(EncodeSet.encodeOf(sresp.getEncode()), body));
        return sresp;
    }

}
