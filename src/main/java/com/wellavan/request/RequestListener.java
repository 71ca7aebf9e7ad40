package com.wellavan.request;

/**
 * Receives the outcome of one request: requestStarted, then either completion or failure.
 */
public interface RequestListener<T> {
	/**
	 * Called when the request is started
	 */
	void requestStarted(Request request);

	/**
	 * Called when the request is completed successfully
	 */
	void requestCompleted(T response, Request request);

	/**
	 * Called when the request has failed
	 * @param exception the exception thrown
	 */
	void requestFailed(RequestException exception, boolean willRetry, Request request);

}
