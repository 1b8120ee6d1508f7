/*
 * Extends RuntimeException, so no method has to declare it. Response catches failures and keeps
 * one of these as a request's error instead of letting it escape.
 */
package com.solnonia.login.exception;

/**
 * Unchecked failure of a login or carrier request. The cause, when there is one, is the original
 * exception (for example an SSLException or a SocketTimeoutException).
 */
public class TWMLoginException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TWMLoginException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public TWMLoginException(Throwable throwable) {
		super(throwable);
	}

	public TWMLoginException(String message) {
		super(message);
	}
}
