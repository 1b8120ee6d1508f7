/*
 * Only GET and POST exist; any constant added must be spelled exactly as its HTTP method.
 */
package com.solnonia.login.constant;

/**
 * The name() is used as the HTTP request method.
 */
public enum HttpMethod {

	GET,
	POST
}
