/*
 * Builds Requests against one base URL and applies shared headers and a default timeout to each
 * request it creates.
 */
package com.wellavan.request;

public interface RequestFactory {
    /**
     * HTTP method names to pass as the method argument of createRequest.
     */
    final static String POST = "POST";
    final static String GET = "GET";
    final static String PUT = "PUT";
    final static String DELETE = "DELETE";

    Request createRequest(String path, String method, Class<?> responseType);

    void setHeader(String name, String value);

    String createUrl(String path);

    void setDefaultTimeout(int seconds);

    String getBaseUrl();

    void setBaseUrl(String baseUrl);
}
