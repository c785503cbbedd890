/*
 * Runs the lifecycle of a Netty 3 TCP server. init reads channel.properties and generates a random
 * 64-character code. It saves the code to code.properties and keeps it in a CommonLogicContext
 * together with a channel group. start builds the pipeline factory and socket options from those
 * properties, binds the port, adds the bound channel to the group and loads an optional
 * ProcessListener. stop destroys that listener, closes every channel in the group and releases the
 * thread pools. init must run before start, because start reads prop and context; each step
 * records the new state and notifies the registered LifecycleListeners.
 */
package com.cyvolio.frame.netty.core;

import com.cyvolio.frame.netty.api.Lifecycle;
import com.cyvolio.frame.netty.api.LifecycleEvent;
import com.cyvolio.frame.netty.api.LifecycleException;
import com.cyvolio.frame.netty.api.LifecycleListener;
import com.cyvolio.frame.netty.api.LifecycleState;
import com.cyvolio.frame.netty.factory.ServerPipelineFactory;
import com.cyvolio.frame.netty.handler.CommonLogicContext;
import com.cyvolio.frame.netty.util.PropertyUtil;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.AdaptiveReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class LifeProcess implements Lifecycle {

    private static final String CHANNEL_CONFIG_FILENAME = "channel.properties";

    private static final String CODE_FILENAME = "code.properties";

    /**
     * Every character of the code is a digit or an ASCII letter.
     */
    private static final int CODE_LENGTH = 64;

    /**
     * Set by init; start and ServerPipelineFactory read all their settings from it, so start
     * throws if init has not run.
     */
    private Properties prop;

    /**
     * Shared with the pipeline handler and the optional ProcessListener; holds the code and the
     * channel group that stop closes.
     */
    private CommonLogicContext context;

    private ChannelFactory factory;

    /**
     * Set only when the listener property names a class; otherwise it stays null and stop skips
     * destroy.
     */
    private ProcessListener listener;

    private ServerPipelineFactory serverPipelineFactory;

    /**
     * Copy-on-write, so a listener may be added or removed while an event is being delivered
     * without disturbing the loop in progress.
     */
    private List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<LifecycleListener>();

    /**
     * Null until the first lifecycle event is fired.
     */
    private LifecycleState state;

    /**
     * 启动服务
     * 
     * @throws LifecycleException
     */
    @SuppressWarnings({ "deprecation", "unchecked" })
    public void start() throws LifecycleException {

        // Boss threads accept connections and worker threads do the socket I/O; stop shuts both
        // pools down through releaseExternalResources.
        factory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
            Executors.newCachedThreadPool());

        ServerBootstrap bootstrap = new ServerBootstrap(factory);

        serverPipelineFactory = new ServerPipelineFactory(prop, context);

        bootstrap.setPipelineFactory(serverPipelineFactory);

        // With predictorFactory=true, each accepted channel sizes its receive buffer adaptively
        // between min_buffer_size and max_buffer_size, starting at initial_buffer_size (64, 65536
        // and 16384 bytes by default).
        boolean predictorFactory = Boolean.parseBoolean(prop.getProperty("predictorFactory","false"));
        
        if (predictorFactory) {
            bootstrap.setOption("child.receiveBufferSizePredictorFactory",
                new AdaptiveReceiveBufferSizePredictorFactory(Integer.parseInt(prop.getProperty(
                    "min_buffer_size", "64")), Integer.parseInt(prop.getProperty(
                    "initial_buffer_size", "16384")), Integer.parseInt(prop.getProperty(
                    "max_buffer_size", "65536"))));
        }

        // Option names without the child. prefix apply to the listening socket; those with it
        // apply to each accepted connection.
        String reuseAddress = prop.getProperty("reuseAddress");
        if (reuseAddress != null) bootstrap.setOption("reuseAddress", Boolean.valueOf(reuseAddress));
        
        String child_reuseAddress = prop.getProperty("child.reuseAddress");
        if (child_reuseAddress != null) bootstrap.setOption("child.reuseAddress",Boolean.valueOf(child_reuseAddress));

        // A missing value or zero keeps the OS default, because only positive sizes are set.
        int receiveBufferSize = Integer.parseInt(prop.getProperty("child.receiveBufferSize", "0"));
        if (receiveBufferSize > 0) bootstrap.setOption("child.receiveBufferSize", receiveBufferSize);

        int sendBufferSize = Integer.parseInt(prop.getProperty("child.sendBufferSize", "0"));
        if (sendBufferSize > 0) bootstrap.setOption("child.sendBufferSize", sendBufferSize);

        // Nagle's algorithm is disabled unless child.tcpNoDelay=false.
        bootstrap.setOption("child.tcpNoDelay", Boolean.valueOf(prop.getProperty("child.tcpNoDelay", "true")));
        
        String child_soLinger = prop.getProperty("child.soLinger");
        if (child_soLinger != null) bootstrap.setOption("child.soLinger", Integer.parseInt(child_soLinger));
        
        String child_keepAlive = prop.getProperty("child.keepAlive");
        if (child_keepAlive != null) bootstrap.setOption("child.keepAlive", Boolean.valueOf(child_keepAlive));
        
        int child_idleTime = Integer.parseInt(prop.getProperty("child.idleTime", "0"));
        if (child_idleTime > 0) bootstrap.setOption("child.idleTime", child_idleTime);
        
        // Listens on all local addresses, on port 8866 unless port is set; bind throws if the port
        // cannot be taken.
        Channel channel = bootstrap.bind(new InetSocketAddress(Integer.parseInt(prop.getProperty(
            "port", "8866"))));

        // Putting the listening channel in the group lets stop close it with the same group close.
        context.getChannels().add(channel);

        String listenerClass = prop.getProperty("listener");
        // A blank listener value means no listener.
        if (listenerClass != null && !listenerClass.trim().equals("")) {
            try {
                // The class needs a public no-argument constructor. A failure to load it, cast it
                // or run its init aborts start, and by then the port is already bound.
                listener = (ProcessListener) Class.forName(listenerClass.trim()).newInstance();
                listener.init(context);
            } catch (Exception e) {
                throw new LifecycleException("add listener exception.", e);
            }
        }

        // STARTED fires only after binding and the listener init have both succeeded.
        fireLifecycleEvent(LifecycleState.STARTED);
    }

    /**
     * 停止服务
     * 
     * @throws LifecycleException
     */
    public void stop() throws LifecycleException {
        // The ProcessListener is destroyed first, while channels are still open; if destroy
        // throws, stop ends here without closing them.
        if (listener != null) {
            try {
                listener.destroy(context);
            } catch (Exception e) {
                throw new LifecycleException("destroy listener exception.", e.getCause());
            }
        }
        ChannelGroupFuture future = context.getChannels().close();
        // Waits for every channel in the group to close before the thread pools are released
        // below.
        future.awaitUninterruptibly();
        // These stay null when start did not get far enough to create them.
        if (factory != null) factory.releaseExternalResources();
        if (serverPipelineFactory != null) serverPipelineFactory.releaseExternalResources();
        fireLifecycleEvent(LifecycleState.STOPPED);
    }

    /**
     * Picks one of three ranges with equal odds, then a character inside it. Range 0 is 0x30 plus
     * 0..9, a digit; range 1 is 0x41 plus 0..25, an uppercase letter; range 2 is 0x61 plus 0..25,
     * a lowercase letter. For example, range 1 with 2 gives 0x43, 'C'. Digits therefore make up
     * about a third of the code rather than 10 of 62.
     */
    private char randomChar() {
        SecureRandom rand = new SecureRandom();
        int unicode;
        switch (rand.nextInt(3)) {
        case 0:
            unicode = 0x30 + rand.nextInt(10);
            break;
        case 1:
            unicode = 0x41 + rand.nextInt(26);
            break;
        default:
            unicode = 0x61 + rand.nextInt(26);
            break;
        }
        return (char) unicode;
    }

    /**
     * 初始化服务
     * 
     * @throws LifecycleException
     */
    public void init() throws LifecycleException {

        prop = PropertyUtil.getPropertiesFromResource(CHANNEL_CONFIG_FILENAME);

        // A new code is generated on every init call.
        char[] codeChars = new char[CODE_LENGTH];
        for (int i = 0; i < CODE_LENGTH; i++)
            codeChars[i] = randomChar();

        String code = String.valueOf(codeChars);

        Properties properties = new Properties();
        properties.setProperty("code", code);
        // Stores the code as the "code" property, alongside the server's configuration resources.
        PropertyUtil.setPropertiesToResource(properties, CODE_FILENAME);

        context = new CommonLogicContext();

        context.setCode(code);

        // start adds the bound channel to this group, and stop closes everything in it.
        ChannelGroup channels = new DefaultChannelGroup("server");

        context.setChannels(channels);
        fireLifecycleEvent(LifecycleState.INITIALIZED);
    }

    /**
     * 销毁服务
     * 
     * @throws LifecycleException
     */
    public void destroy() throws LifecycleException {
        // Only records DESTROYED and notifies the listeners; the resources themselves are freed by
        // stop.
        fireLifecycleEvent(LifecycleState.DESTROYED);
    }

    /**
     * Records the state reached, then tells every listener.
     */
    private void fireLifecycleEvent(LifecycleState state) {
        this.state = state;
        LifecycleEvent event = new LifecycleEvent(this, state);
        // Listeners run on the calling thread. An exception from one skips the rest and propagates
        // out of the lifecycle method, after the state has already changed.
        for (LifecycleListener lifecycleListener : lifecycleListeners)
            lifecycleListener.lifecycleEvent(event);
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    public void addLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public LifecycleListener[] findLifecycleListeners() {
        // Returns a snapshot; later adds or removes do not change the returned array.
        return lifecycleListeners.toArray(new LifecycleListener[0]);
    }

    public LifecycleState getState() {
        return state;
    }

}
