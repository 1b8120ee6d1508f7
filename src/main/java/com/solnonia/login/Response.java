/*
 * Turns a finished HttpURLConnection into an immutable result. The result is either a status and
 * body, or a TWMLoginException with status -1 and a null body. fromHttpConnection reads the whole
 * body into a string in one call and catches every failure, so callers always get a Response and
 * never an exception. The accessors only return the stored fields.
 */
package com.solnonia.login;

import com.solnonia.login.constant.ErrMsg;
import com.solnonia.login.exception.TWMLoginException;
import com.solnonia.login.utils.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * The answer to one Request: the HTTP status and body, or the error that kept the request from
 * being answered.
 */
public class Response {

	private static final int NO_STATUS = -1;

	private final Request request;
	private final int statusCode;
	private final String rawResponse;
	private final TWMLoginException error;

	private Response(Request request, int statusCode, String rawResponse,
			TWMLoginException error) {
		this.request = request;
		this.statusCode = statusCode;
		this.rawResponse = rawResponse;
		this.error = error;
	}

	/**
	 * Reads the status and the body of the connection; the body of a status outside 2xx comes
	 * from the error stream. A status outside 2xx with no body at all gives an error response, as
	 * there is nothing the caller could read.
	 */
	public static Response fromHttpConnection(HttpURLConnection connection, Request request) {
		try {
			int statusCode = connection.getResponseCode();
			// Only 2xx counts as success. For example, 204 is a success with an empty body, while
			// a 404 that has a body still gives a normal response whose status tells the caller it
			// failed.
			boolean success = statusCode >= 200 && statusCode < 300;
			InputStream stream = success ? connection.getInputStream() : connection.getErrorStream();
			String body = readStream(stream);
			if (!success) {
				L.d("server answered HTTP " + statusCode);
				// Reached both when the error stream is empty and when it is null, since
				// readStream returns "" for a null stream.
				if (body.length() == 0) {
					return constructErrorResponse(request, connection,
							new TWMLoginException(ErrMsg.RETURN_INFO_FAIL + " (HTTP " + statusCode + ")"));
				}
			}
			return new Response(request, statusCode, body, null);
		} catch (SocketTimeoutException e) {
			L.e(e.getMessage(), e);
			return constructErrorResponse(request, connection,
					new TWMLoginException(ErrMsg.SOCKET_TIME_OUT, e));
		} catch (IOException e) {
			L.e(e.getMessage(), e);
			return constructErrorResponse(request, connection, new TWMLoginException(e));
		} catch (RuntimeException e) {
			// A connection left broken by a failed request body may throw an unchecked exception
			// here; it is still answered, so the caller's callback always runs.
			L.e(e.getMessage(), e);
			// A TWMLoginException thrown by the connection is kept as it is instead of being
			// wrapped a second time.
			return constructErrorResponse(request, connection, e instanceof TWMLoginException
					? (TWMLoginException) e : new TWMLoginException(e));
		}
	}

	/**
	 * The connection may be null (no connection could be made); it is not kept, since Request
	 * disconnects it once the response is built.
	 */
	public static Response constructErrorResponse(Request request, HttpURLConnection connection,
			TWMLoginException error) {
		return new Response(request, NO_STATUS, null, error);
	}

	private static String readStream(InputStream stream) throws IOException {
		if (stream == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// read returns -1 at end of stream and at most 4096 bytes per call, so a 10000-byte
			// body takes at least three reads.
			while ((count = stream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// The bytes are decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			// Runs even when a read throws; the IOException still reaches the catch in
			// fromHttpConnection.
			stream.close();
		}
	}

	/**
	 * @return the body as text; null for an error response
	 */
	public final String getRawResponse() {
		return rawResponse;
	}

	/**
	 * @return the HTTP status, or -1 when there was none
	 */
	public final int getStatusCode() {
		return statusCode;
	}

	/**
	 * @return why the request got no answer, or null when it was answered
	 */
	public final TWMLoginException getError() {
		return error;
	}

	public final Request getRequest() {
		return request;
	}
}
