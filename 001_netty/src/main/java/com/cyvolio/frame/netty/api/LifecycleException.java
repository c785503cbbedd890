/*
 * Checked exception for a failed lifecycle step, keeping its message and cause.
 */
package com.cyvolio.frame.netty.api;

public class LifecycleException extends Exception {

	private static final long serialVersionUID = 1L;

	public LifecycleException(String message, Throwable cause) {
		super(message, cause);
	}

}
