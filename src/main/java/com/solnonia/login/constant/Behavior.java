package com.solnonia.login.constant;

/**
 * One kind of request to the carrier server. Request sends it to
 * https://&lt;server&gt;/&lt;toString()&gt;, so toString() must give the path.
 */
public interface Behavior {

	/**
	 * @return the request path under the server address, without a leading slash
	 */
	String toString();
}
