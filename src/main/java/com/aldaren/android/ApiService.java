/*
 * Builds request URLs for a backend API by appending fixed paths, and sometimes an admin ID, to a
 * base URL read once from a string resource. Each method passes its URL to one shared AuthClient,
 * and the caller's Callback gets the result. Most calls send only a request body; getAdmin and
 * putAdmin also pass a token.
 */
package com.aldaren.android;

import android.content.res.Resources;

import com.covrmgr.android.R;

import okhttp3.Callback;
import okhttp3.RequestBody;

public class ApiService {
    /**
     * Joined to each path with no separator, so the resource value must end with "/" for URLs such
     * as baseUrl + "auth/login" to be well formed.
     */
    private String baseUrl;
    private final AuthClient httpClient;

    public ApiService(Resources res) {
        this.baseUrl = this.readBaseUrl(res);
        this.httpClient = new AuthClient();
    }

    private String readBaseUrl(Resources r) {
        return r.getString(R.string.softserve_prod_api_domain);
    }

    public void confirmForgotPassword(RequestBody body, Callback callback) {
        String endpoint = this.baseUrl + "auth/confirm-forgot-password";
        this.httpClient.postJson(endpoint, body, callback);
    }

    /**
     * The adminId goes into the path as given; adminId "42" yields baseUrl + "admins/42/migrate".
     */
    public void migrateAdmin(String adminId, RequestBody body, Callback callback) {
        String endpoint = this.baseUrl + "admins/" + adminId + "/migrate";
        this.httpClient.postJson(endpoint, body, callback);
    }

    public void forgotPassword(RequestBody body, Callback callback) {
        String endpoint = this.baseUrl + "auth/forgot-password";
        this.httpClient.postJson(endpoint, body, callback);
    }

    public void login(RequestBody body, Callback callback) {
        String endpoint = this.baseUrl + "auth/login";
        this.httpClient.postJson(endpoint, body, callback);
    }

    public void legacyAdminLogin(RequestBody body, Callback callback) {
        String endpoint = this.baseUrl + "auth/legacy-admin-login";
        this.httpClient.postJson(endpoint, body, callback);
    }

    /**
     * Uses the same URL as putAdmin; the two differ only in which client method is called.
     */
    public void getAdmin(String adminId, String token, Callback callback) {
        String endpoint = this.baseUrl + "admins/" + adminId;
        this.httpClient.getWithToken(endpoint, token, callback);
    }

    public void refreshToken(RequestBody body, Callback callback) {
        String endpoint = this.baseUrl + "auth/refresh-token";
        this.httpClient.postJson(endpoint, body, callback);
    }

    public void setNewPassword(RequestBody body, Callback callback) {
        String endpoint = this.baseUrl + "auth/set-new-password";
        this.httpClient.postJson(endpoint, body, callback);
    }

    /**
     * The body and the token go to the client together for the admin at baseUrl + "admins/" +
     * adminId.
     */
    public void putAdmin(String adminId, RequestBody body, String token, Callback callback) {
        String endpoint = this.baseUrl + "admins/" + adminId;

        this.httpClient.putWithToken(endpoint, body, token, callback);
    }

}
