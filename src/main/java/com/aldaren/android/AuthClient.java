/*
 * Builds one OkHttp client that does TLS with the platform's default trust store, and uses it to
 * send asynchronous JSON and bearer-token requests. Each public method builds a Request and passes
 * it to execute. execute enqueues it, so the callback runs later, and returns the Call so the
 * caller can cancel it. The client is created once for each AuthClient, when the field initializer
 * runs during construction.
 */
package com.aldaren.android;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.RequestBody;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AuthClient {
    /**
     * Built during construction, so if createClient fails, its RuntimeException makes the
     * AuthClient constructor throw.
     */
    private OkHttpClient client = createClient();

    private Call execute(Request request, Callback callback) {
        Call call = client.newCall(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * Passing a null KeyStore to init makes the factory load the system's default trust anchors.
     * The first trust manager is then cast to X509TrustManager, because OkHttp's builder needs one
     * alongside the socket factory.
     */
    private OkHttpClient createClient() {
        try {
            // Uses the platform's default trust store for certificate validation
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0])
                    .build();
        } catch (Exception e) {
            // Every setup failure, checked or not, including a failed cast, is rethrown unchecked,
            // so no client is returned without this TLS setup.
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends no Accept or Content-Type header, because a GET has no body.
     */
    public Call getWithToken(String url, String token, Callback callback) {
        Request request = new Request.Builder()
                .header("Authorization", "Bearer " + token)
                .url(url)
                .build();
        return execute(request, callback);
    }

    public Call postWithToken(String url, RequestBody body, String token, Callback callback) {
        Request request = new Request.Builder()
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + token)
                .url(url)
                .post(body)
                .build();
        return execute(request, callback);
    }

    public Call putWithToken(String url, RequestBody body, String token, Callback callback) {
        Request request = new Request.Builder()
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + token)
                .url(url)
                .put(body)
                .build();
        return execute(request, callback);
    }

    /**
     * Same headers as postWithToken but with no Authorization header, for endpoints that need no
     * token.
     */
    public Call postJson(String url, RequestBody body, Callback callback) {
        Request request = new Request.Builder()
                .header("Accept","application/json")
                .header("Content-Type", "application/json")
                .url(url)
                .post(body)
                .build();
        return execute(request, callback);
    }
}
