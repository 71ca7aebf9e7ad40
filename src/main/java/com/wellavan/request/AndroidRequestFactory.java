/*
 * Creates AndroidRequests whose URL is the base URL plus a URI. The first createRequest builds one
 * shared Volley RequestQueue, on an HTTP stack using either the SSL socket factory given to the
 * constructor or one trusting only certificates bundled in assets. Each request gets its own copy
 * of the default headers and, if one is set, the default timeout. setBaseUrl cancels and stops the
 * queue so the next createRequest builds a new one.
 */
package com.wellavan.request;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.wellavan.ioc.Container;
import com.wellavan.ioc.Inject;
import com.wellavan.service.LoggingService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class AndroidRequestFactory implements RequestFactory {
    private final HashMap<String, String> headers = new HashMap<>();

    private final SSLSocketFactory sslSocketFactory;
    private String baseURL;
    /**
     * -1 means no default timeout, so each request keeps its own 15-second value.
     */
    private int defaultTimeOut = -1;
    private RequestQueue requestQueue;
    /**
     * Read only when the queue is first built, so it must be set before the first createRequest,
     * or after a setBaseUrl.
     */
    private boolean neverUseSSLPinning = false;
    private LoggingService logger;

    @Inject
    public AndroidRequestFactory(String baseURL) {
        this(baseURL, null);
    }

    public AndroidRequestFactory(String baseURL, @Nullable SSLSocketFactory sslSocketFactory) {
        this.baseURL = baseURL;
        this.logger = Container.obtain(LoggingService.class);
        this.sslSocketFactory = sslSocketFactory;
    }

    @Override
    public String createUrl(String uri) {
        return this.baseURL + uri;
    }

    @Override
    public void setDefaultTimeout(int seconds) {
        this.defaultTimeOut = seconds;
    }

    @Override
    public Request createRequest(String uri, String method, Class type) {
        try {
            // The queue is built once and shared by all requests until setBaseUrl drops it.
            if (null == requestQueue) {
                Context currentContext = Container.obtain(Context.class);

                HurlStack hurlStack;
                if (sslSocketFactory == null) {
                    hurlStack = new HurlStack(null, obtainSslFactory(currentContext));
                } else {
                    hurlStack = new HurlStack(null, sslSocketFactory);
                }
                requestQueue = Volley.newRequestQueue(currentContext, hurlStack);
                // Clears any cached responses so nothing stored earlier is returned.
                requestQueue.getCache().clear();
            }

            // Copy so that headers added to one request do not reach the factory defaults or other
            // requests.
            HashMap<String, String> localHeaders = new HashMap<>();
            localHeaders.putAll(headers);
            AndroidRequest request = new AndroidRequest(new URL(baseURL + uri), method, type, localHeaders, requestQueue);
            // 0 counts as a set value and is applied; only -1 is skipped.
            if (defaultTimeOut > -1) {
                request.setTimeout(defaultTimeOut);
            }

            return request;
        } catch (Exception e) {
            logger.log("ERROR", "AndroidRequestFactory#createRequest - error creating a request for: " + uri + " with method: " + method);
            logger.logException(e);
            // Any failure, such as a malformed base URL plus URI or a certificate setup error, is
            // logged and thrown as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void setHeader(String name, String value) {
        // A null value removes the header, so later requests are sent without it.
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }

    public void setNeverUseSSLPinning(boolean neverUseSSLPinning) {
        this.neverUseSSLPinning = neverUseSSLPinning;
    }

    private SSLSocketFactory obtainSslFactory(Context context) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Returning null leaves HurlStack on its default socket factory.
        if (neverUseSSLPinning)
            return null;

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        // Each file in the assets "certs" folder is loaded as an X.509 certificate under its file
        // name; files that fail to parse are logged and skipped.
        String[] certFileList = context.getAssets().list("certs");

        for (String certificateFileName : certFileList) {
            InputStream certificateInputStream =
                    context.getAssets().open("certs/" + certificateFileName);
            try {
                keyStore.setCertificateEntry(certificateFileName, certificateFactory.generateCertificate(certificateInputStream));
            } catch (CertificateException e) {
                logger.log("ERROR", "unable to parse der file " + certificateFileName);
            } finally {
                certificateInputStream.close();
            }
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

        // Also makes this context the process-wide default, so other code that uses the default
        // SSLContext trusts only these certificates.
        SSLContext.setDefault(sslContext);
        return sslContext.getSocketFactory();
    }

    @Override
    public String getBaseUrl() {
        return baseURL;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        if ( requestQueue != null ) {
            // The filter accepts every request, so all queued and running requests are cancelled
            // before the queue is stopped.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(com.android.volley.Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
        }
        requestQueue = null;
        this.baseURL = baseUrl;

    }

}
