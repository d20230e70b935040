/*
 * Shows the manager domain in a WebView, authenticated with the stored access token. onCreate
 * reads the token from myPrefs. It returns to MainActivity when TokenUtils reports the token
 * expired, and otherwise calls loadWebView, which enables JavaScript, exposes JsBridge as the
 * Android object and loads the domain with a bearer header. Page scripts can call appLogout to
 * clear both stored tokens and return to login, or reloadWebView to rerun loadWebView on the main
 * thread. Link handling keeps URLs with the same scheme and host inside the WebView and hands tel,
 * sms and all other URLs to system intents.
 */
package com.aldaren.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.covrmgr.android.R;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends DomainActivity {

    private WebView webView;
    private String url, token;
    private SharedPreferences prefs;

    public class JsBridge {

        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        private void reloadPage() {
            loadWebView();
        }

        @JavascriptInterface
        public void appLogout() {
            SharedPreferences preferences = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
            // After both removals, autoLogin in the new MainActivity finds an empty token and
            // falls back to any saved credentials.
            preferences.edit().remove("token").commit();
            preferences.edit().remove("refresh-token").commit();

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }

        @JavascriptInterface
        public void reloadWebView() {
            runOnUiThread(this::reloadPage);
        }
    }

    /**
     * Compares only scheme and host, case-insensitively, against getDomain, ignoring port and
     * path. For example, a URL on the same host but using http when the domain uses https returns
     * false. A domain that parses without a host or scheme makes every URL external.
     */
    private boolean isDomainUrl(String target) {
        Uri base = Uri.parse(getDomain());
        Uri uri = Uri.parse(target);
        String baseHost = base.getHost();
        String baseScheme = base.getScheme();
        return baseHost != null && baseScheme != null
                && baseHost.equalsIgnoreCase(uri.getHost())
                && baseScheme.equalsIgnoreCase(uri.getScheme());
    }

    private void loadWebView() {
        // The cache is cleared and the no-cache headers are sent, so every load, including a
        // reload from JsBridge, fetches fresh content.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Each reload calls this method again, which registers a new JsBridge and a new
        // WebViewClient each time.
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Pragma", "no-cache");
        headerMap.put("Cache-Control", "no-cache");
        // Only the initial loadUrl below carries these headers. In-domain navigations in
        // shouldOverrideUrlLoading call loadUrl without them.
        headerMap.put("Authorization", "Bearer " + token);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any error reported here ends this activity and returns to MainActivity, where
                // autoLogin decides the next step.
                Log.e("WebViewActivity", description);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every branch returns true, so the WebView never navigates on its own. In-domain
                // URLs are reloaded explicitly, and all others leave the app through an intent.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("sms:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (isDomainUrl(url)) {
                    webView.loadUrl(url);
                    return true;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }
        });


        webView.loadUrl(url, headerMap);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        // The start URL is always the domain root from resources, and page-side navigation
        // continues from there.
        url = getDomain();

        // Load user token
        prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        token = prefs.getString("token", "");
        webView = findViewById(R.id.webView1);

        // A missing token defaults to the empty string before this check. An expired token sends
        // the user to MainActivity, whose autoLogin can refresh it.
        if (TokenUtils.isExpired(token)) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        } else {
            loadWebView();
        }
    }
}
