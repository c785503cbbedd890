package com.cyvolio.frame.netty.api;

/**
 * The state a Lifecycle reaches with each step.
 */
public enum LifecycleState {

	INITIALIZED, STARTED, STOPPED, DESTROYED

}
