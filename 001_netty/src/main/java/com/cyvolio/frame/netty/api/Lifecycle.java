package com.cyvolio.frame.netty.api;

/**
 * 生命周期: init, start, stop, then destroy. Each step tells every added listener.
 */
public interface Lifecycle {

	public void init() throws LifecycleException;

	public void start() throws LifecycleException;

	public void stop() throws LifecycleException;

	public void destroy() throws LifecycleException;

	public void addLifecycleListener(LifecycleListener listener);

	public void removeLifecycleListener(LifecycleListener listener);

	public LifecycleListener[] findLifecycleListeners();

	/**
	 * The state of the last step taken; null before init.
	 */
	public LifecycleState getState();

}
