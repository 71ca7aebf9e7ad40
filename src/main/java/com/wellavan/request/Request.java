/*
 * Describes one HTTP request that is configured with a URL, headers, a body, a timeout and a
 * listener, then sent or cancelled.
 */
package com.wellavan.request;

public interface Request {
	<T> void setListener(RequestListener<T> listener);

	void setURL(String url);

	void setTimeout(int timeoutSeconds);

	void setIfModifiedSince(long timeInMillis);

	void setBody(Object body);

	void setHeader(String name, String value);

	void send();

	int getTimeout();

	void cancel();

	String getResponseHeader(String name);
}
