package com.cyvolio.frame.netty.common;

import com.cyvolio.frame.netty.util.SocketUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonConnection {

    private static final Logger log = LoggerFactory.getLogger("client");
    private CommonCoder coder = new CommonCoder();
    private String ip;
    private int port;
    private int timeout;

    public CommonConnection(String ip, int port, int timeout) {
        this.ip = ip;
        this.port = port;
        this.timeout = timeout;
    }

    /**
     * 发送请求
     */
    public ServerResponse sendRequest(ServerRequest sreq) throws IOException {
        // A null request sends nothing and returns null.
        if (sreq == null) {
            return null;
        }
        ServerResponse resp = null;
        try {
            byte[] data = coder.encodeRequest(sreq);
            byte[] buf = SocketUtil.sendRequest(ip, port, timeout, data);
            // A missing or empty reply also returns null instead of throwing, so callers must
            // check for null.
            if (buf != null && buf.length > 0) {
                resp = coder.decodeResponse(buf);
            }
        } catch (Exception e) {
            log.error("reqeust exception.{},{},{},{},{}", ip, port, sreq.getCommand(), sreq.getParams(), e.getMessage());
            throw new IOException("request exception.", e.getCause());
        } finally {
            log.debug("request:{},{},{},{},{}", ip, port, sreq.getCommand(), sreq.getParams(), resp != null);
            if (resp != null) {
                log.debug("response:{},{}",resp.getResult(), resp.getValues());
            }
        }
        return resp;
    }

}
