package com.cyvolio.frame.netty.service;

/**
 * Thrown by a service or a filter; the handler answers it with result 99.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

}
