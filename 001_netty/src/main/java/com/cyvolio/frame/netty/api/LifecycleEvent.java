package com.cyvolio.frame.netty.api;

/**
 * 生命周期事件: the Lifecycle that took a step and the state it reached.
 */
public class LifecycleEvent {

	private final Lifecycle lifecycle;

	private final LifecycleState state;

	public LifecycleEvent(Lifecycle lifecycle, LifecycleState state) {
		this.lifecycle = lifecycle;
		this.state = state;
	}

	public Lifecycle getLifecycle() {
		return lifecycle;
	}

	public LifecycleState getState() {
		return state;
	}

}
