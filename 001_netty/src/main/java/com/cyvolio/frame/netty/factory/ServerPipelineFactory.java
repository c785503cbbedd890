/*
 * Builds the Netty pipeline for each accepted connection: an optional execution handler, a
 * decoder, an encoder, then the business handler. The classes are named by properties and resolved
 * once in the constructor. A load failure becomes a LifecycleException, so LifeProcess.start fails
 * before it binds. The encoder and handler instances are shared by all pipelines, so they must
 * tolerate many channels at once; a new decoder is created for each connection.
 */
package com.cyvolio.frame.netty.factory;

import com.cyvolio.frame.netty.api.LifecycleException;
import com.cyvolio.frame.netty.common.ServerContext;
import com.cyvolio.frame.netty.filter.CommonFilter;
import com.cyvolio.frame.netty.handler.CommonLogicContext;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

public class ServerPipelineFactory implements ChannelPipelineFactory {

    /**
     * Null unless executor=true.
     */
    private ExecutionHandler executionHandler = null;

    /**
     * Kept as a Class, not as an instance, so that getPipeline can create a fresh decoder for each
     * connection.
     */
    private Class decoder = null;

    /**
     * One instance shared by every pipeline.
     */
    private ChannelDownstreamHandler encoder = null;

    /**
     * One instance shared by every pipeline, built with the context and the optional filter.
     */
    private SimpleChannelHandler handler = null;

    public ServerPipelineFactory(Properties properties, ServerContext context)
    	throws LifecycleException {

        boolean executor = Boolean.parseBoolean(properties.getProperty("executor", "false"));
        
        if (executor) {
            // Keeps the events of each channel in order. Defaults are 16 threads, 131072 bytes
            // queued per channel, 524288 bytes in total and a 0 ms keep-alive.
            executionHandler = new ExecutionHandler(new OrderedMemoryAwareThreadPoolExecutor(
                Integer.parseInt(properties.getProperty("corePoolSize", "16")),Long.parseLong(properties.getProperty("maxChannelMemorySize", "131072")),
                Long.parseLong(properties.getProperty("maxTotalMemorySize", "524288")),
                Long.parseLong(properties.getProperty("keepAliveTime", "0")), TimeUnit.MILLISECONDS));
        }

        String decoderClass = properties.getProperty("decoder",
            "com.cyvolio.frame.netty.protocol.CommonDecoder");
        try {
        	// Only the class is loaded here; an error creating an instance surfaces later, in
        	// getPipeline.
        	decoder = Class.forName(decoderClass.trim());
        } catch (ClassNotFoundException e) {
            throw new LifecycleException("create decoder exception.", e);
        }   
        
        String encoderClass = properties.getProperty("encoder",
            "com.cyvolio.frame.netty.protocol.CommonEncoder");
        try {
            // The encoder class needs a public no-argument constructor.
            encoder=(ChannelDownstreamHandler) Class.forName(encoderClass.trim()).newInstance();
        } catch (Exception e) {
            throw new LifecycleException("create encoder exception.", e);
        }
        
        String filterClass = properties.getProperty("filter");

        CommonFilter filter = null;

        // A missing or blank filter leaves filter null, and null is passed to the handler
        // constructor.
        if (filterClass != null && !filterClass.trim().equals("")) {
            try {
                filter = (CommonFilter) Class.forName(filterClass.trim()).newInstance();
            } catch (Exception e) {
                throw new LifecycleException("create filter exception.", e);
            }
        }
        
        String handlerClass = properties.getProperty("handler",
            "com.cyvolio.frame.netty.handler.CommonLogicHandler");
        
        try {
            // The handler class needs a public constructor taking (CommonLogicContext,
            // CommonFilter); the context passed in must be a CommonLogicContext at runtime, or the
            // reflective call fails.
            handler = (SimpleChannelHandler) Class.forName(handlerClass.trim()).getConstructor(CommonLogicContext.class, CommonFilter.class).newInstance(context, filter);
        } catch (Exception e) {
            throw new LifecycleException("create handler exception.", e);
        }
    }

    public ChannelPipeline getPipeline() throws Exception {

        ChannelPipeline pipeline = Channels.pipeline();

        // Placed first, so the decoder and handler run on the executor's pool instead of the I/O
        // worker threads.
        if (executionHandler != null) pipeline.addLast("executor", executionHandler);
        
        try{
        	// A failure here is thrown for a single accepted connection while the server is
        	// already listening.
        	pipeline.addLast("decoder", (ChannelUpstreamHandler)decoder.newInstance());
        }catch(Exception e){
        	 throw new LifecycleException("create decoder exception.", e);
        }

        // Added ahead of the handler, so writes issued by the handler pass through the encoder on
        // their way out.
        pipeline.addLast("encoder", encoder);

        pipeline.addLast("handler", handler);

        return pipeline;
    }

    /**
     * Shuts the executor down, when executor=true made one.
     */
    public void releaseExternalResources() {
        if (executionHandler != null) executionHandler.releaseExternalResources();
    }

}
