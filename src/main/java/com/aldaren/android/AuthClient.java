package com.aldaren.android;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import http.HttpBody;
import http.HttpCall;
import http.HttpCallback;
import http.HttpClient;
import http.HttpRequest;

/**
 * Requests run asynchronously: each call is enqueued, and its result arrives through the supplied
 * callback.
 */
public class AuthClient {
    private HttpClient client = createClient();

    private HttpCall execute(HttpRequest request, HttpCallback callback) {
        HttpCall call = client.newCall(request);
        call.enqueue(callback);
        return call;
    }

    private HttpClient createClient() {
        try {
            // Uses the platform's default trust store for certificate validation
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // The first trust manager from the default factory is cast to X509TrustManager. Any
            // other type fails here with ClassCastException.
            return new HttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0])
                    .build();
        } catch (Exception e) {
            // Any setup failure is rethrown unchecked from the field initializer, so constructing
            // an AuthClient fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * The token is appended as is, so a null token sends "Bearer null".
     */
    public HttpCall getWithToken(String url, String token, HttpCallback callback) {
        HttpRequest.Builder builder = new HttpRequest.Builder();
        HttpRequest request = builder
                .header("Authorization", "Bearer " + token)
                .url(url)
                .build();
        return execute(request, callback);
    }

    public HttpCall postWithToken(String url, HttpBody body, String token, HttpCallback callback) {
        HttpRequest.Builder builder = new HttpRequest.Builder();
        HttpRequest request = builder
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + token)
                .url(url)
                .post(body)
                .build();
        return execute(request, callback);
    }

    /**
     * Unlike the token methods, this sends no Authorization header.
     */
    public HttpCall postJson(String url, HttpBody body, HttpCallback callback) {
        HttpRequest.Builder builder = new HttpRequest.Builder();
        HttpRequest request = builder
                .header("Accept","application/json")
                .header("Content-Type", "application/json")
                .url(url)
                .put(body)
                .build();
        return execute(request, callback);
    }
}
