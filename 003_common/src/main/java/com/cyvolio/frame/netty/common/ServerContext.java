package com.cyvolio.frame.netty.common;

/**
 * What the server hands to its services (request.getContext()) and to its ProcessListener.
 */
public interface ServerContext {

}
