/*
 * Reads fields from JSON login responses with Gson, and from a JWT access token's payload, which
 * is the middle dot-separated segment decoded as URL-safe Base64. Responses are parsed into raw
 * Maps, so JSON numbers arrive as Double and arrays as ArrayList. isExpired and isNotEmployee
 * catch every failure and fall back to expired and not-employee. The other public methods have no
 * catch, so bad input surfaces as an exception.
 */
package com.aldaren.android;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import com.google.gson.Gson;

public class TokenUtils {

    public static boolean isExpired(String accessToken) {
        // Starts true, so any failure, such as an undecodable token or a missing "exp" that fails
        // on the unboxing cast, reports the token as expired.
        boolean isExpired = true;
        try {
            String message = decodePayload(accessToken);
            Gson gson = new Gson();
            Map map = gson.fromJson(message, Map.class);
            long currentTimeSeconds = System.currentTimeMillis() / 1000;
            // Truncated to whole seconds and compared with <=. Example: with exp 1000, a current
            // time of 1000 counts as expired and 999 does not.
            double expiration = (double) map.get("exp");
            isExpired = (long) expiration <= currentTimeSeconds;
        } catch (Exception e) {
            Log.e("fail", e.getMessage());
        }
        return isExpired;
    }

    /**
     * A non-empty "id" means success. Otherwise only the exact message "invalid username or
     * password" means failure, so any other or missing message also returns true.
     */
    public static Boolean isLoginSuccessful(String json) {
        Boolean loginSuccessful;
        Gson gson = new Gson();
        Map map = gson.fromJson(json, Map.class);
        String id = (String) map.get("id");
        if (id != null && !id.isEmpty()) {
            loginSuccessful = true;
        } else {
            String message = (String) map.get("message");
            loginSuccessful = !"invalid username or password".equals(message);
        }
        return loginSuccessful;
    }

    public static Boolean requiresNewPassword(String json) {
        boolean newPasswordRequired = false;
        Gson gson = new Gson();
        Map map = gson.fromJson(json, Map.class);
        Object chall = map.get("challenge");
        if (chall != null) {
            // Compared as an Object, so only the exact string "NEW_PASSWORD_REQUIRED" returns
            // true.
            newPasswordRequired = chall.equals("NEW_PASSWORD_REQUIRED");
        }
        return newPasswordRequired;
    }

    /**
     * Only UnsupportedEncodingException is caught here. A token with no dot throws
     * ArrayIndexOutOfBoundsException to the caller, and a null token throws NullPointerException.
     */
    public static String decodePayload(String accessToken) {
        String payload = "";
        try {
            String[] chunks = accessToken.split("\\.");
            payload = base64Decode(chunks[1]);
        } catch (UnsupportedEncodingException ignored) {
        }
        return payload;
    }

    private static String base64Decode(String data) throws UnsupportedEncodingException {
        // Uses the URL-safe alphabet, because JWT segments are encoded with it.
        byte[] decodedBytes = Base64.decode(data, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }

    public static String getRefreshToken(String json) {
        Gson gson = new Gson();
        Map map = gson.fromJson(json, Map.class);
        return (String) map.get("refreshToken");
    }

    public static String getSession(String json) {
        Gson gson = new Gson();
        Map map = gson.fromJson(json, Map.class);
        return (String) map.get("session");
    }

    public static String getAccessToken(String json) {
        Gson gson = new Gson();
        Map map = gson.fromJson(json, Map.class);
        return (String) map.get("accessToken");
    }

    /**
     * Decodes with java.util.Base64 rather than the Android class, and builds the string in the
     * platform default charset. There is no catch, so a missing access token or a malformed
     * payload throws.
     */
    public static String getUsername(String json) {
        String jwtToken = getAccessToken(json);
        final String[] jwtTokenSplit = jwtToken.split("\\.");
        java.util.Base64.Decoder decoder = java.util.Base64.getUrlDecoder();
        String body = new String(decoder.decode(jwtTokenSplit[1]));
        Gson gson = new Gson();
        Map map = gson.fromJson(body, Map.class);
        return (String) map.get("username");
    }

    /**
     * False when the first of the token's groups is "employee". Starts as true, and any failure,
     * such as missing or empty groups, leaves it true.
     */
    public static boolean isNotEmployee(String json) {
        boolean notEmployee = true;
        String accessToken = getAccessToken(json);
        try {
            String message = decodePayload(accessToken);
            Gson gson = new Gson();
            Map map = gson.fromJson(message, Map.class);
            // Only the first group is checked, so a token whose "employee" group comes later in
            // the list still counts as not an employee.
            ArrayList<String> roles = (ArrayList<String>) map.get("cognito:groups");
            if (roles.get(0).equals("employee")) notEmployee = false;
        } catch (Exception e) {
            Log.e("fail", e.getMessage());
        }
        return notEmployee;
    }
}
