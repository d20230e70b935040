/*
 * Login screen that signs a user in and routes them onward. On create it first tries an automatic
 * login. A stored, unexpired access token opens WebViewActivity directly, an expired one is
 * refreshed first, and with no token any credentials saved under UserInfo are filled in and
 * submitted. A manual or automatic login posts the input fields through ApiService. A successful
 * response either leads to UserCreationActivity for a required new password or stores tokens and
 * opens WebViewActivity, while an error status falls back to the legacy admin check, which can
 * also lead to UserCreationActivity. OkHttp callbacks run off the main thread, so view changes
 * inside them go through runOnUiThread.
 */
package com.aldaren.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.covrmgr.android.R;
import com.google.gson.Gson;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

public class MainActivity extends ToastActivity implements View.OnClickListener {

    private Button loginButton;
    private Button forgotPasswordButton;
    /**
     * Holds the values read from myPrefs during autoLogin. saveTokens writes new values back under
     * the same keys, "token" and "refresh-token".
     */
    private String token, refreshToken;
    private EditText usernameInput, passwordInput;
    private SharedPreferences prefs;
    private ProgressBar progressBar;
    /**
     * Created in onCreate before autoLogin runs, so every request path below depends on onCreate
     * having completed first.
     */
    private ApiService apiClient;

    /**
     * Picks the startup path from the stored access token. An empty token goes to saved
     * credentials, an unexpired token goes straight to the web view, and an expired token triggers
     * a refresh that must succeed before any navigation happens.
     */
    private void autoLogin() {
        prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        // Missing keys default to empty strings, so a first launch with nothing stored takes the
        // loadSavedCredentials branch.
        token = prefs.getString("token", "");
        refreshToken = prefs.getString("refresh-token", "");

        if (!token.isEmpty()) {
            if (TokenUtils.isExpired(token)) {
                // The refresh request carries only the stored refresh token, sent as-is even when
                // it is the empty default.
                FormBody body = new FormBody.Builder()
                        .add("refreshToken", refreshToken)
                        .build();

                apiClient.refreshToken(body, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On a network failure only a log entry is written, and the login screen
                        // stays as it is.
                        Log.e("fail test", e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // A non-successful refresh status is not handled here, so the login screen
                        // simply remains showing.
                        if (response.isSuccessful()) {
                            try {
                                String resp = response.body().string();
                                // saveTokens overwrites both stored tokens before WebViewActivity
                                // starts, and that activity reads the new access token in its own
                                // onCreate.
                                saveTokens(resp);

                                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                                startActivity(intent);
                                // Finishing removes this activity from the back stack, so pressing
                                // back in the web view does not return to login.
                                finish();
                            } catch (Exception ex) {
                                showErrorToast("Error", "Something went wrong, please try again later.");
                            }
                        }
                    }
                });
            } else {
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            loadSavedCredentials();
        }
    }

    /**
     * Runs after the primary login returns an error status. It posts the same username and
     * password to the legacy admin endpoint. If TokenUtils accepts the body as a successful login,
     * it forwards the profile fields to UserCreationActivity for migration.
     */
    private void checkLegacyUser() {
        FormBody body = new FormBody.Builder()
                .add("username", usernameInput.getText().toString())
                .add("password", passwordInput.getText().toString())
                .build();

        apiClient.legacyAdminLogin(body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("fail test", e.getMessage());
                showErrorToast("Error", "Something went wrong, please try again later.");
                // onFailure runs on an OkHttp background thread, so the progress bar is hidden
                // through runOnUiThread.
                runOnUiThread(() -> hideProgressOnFailure());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        String callResponse = response.body().string();
                        if (TokenUtils.isLoginSuccessful(callResponse)) {
                            // The body is parsed into a map and each field is read by key. A
                            // missing key yields null, and that null is passed on as the extra's
                            // value.
                            Map<String, String> responseMap = new Gson().fromJson(callResponse, Map.class);
                            String id = responseMap.get("id");
                            String firstName = responseMap.get("firstName");
                            String lastName = responseMap.get("lastName");
                            String level = responseMap.get("userLevel");
                            String phone = responseMap.get("phone");
                            String email = responseMap.get("email");

                            Intent intent = new Intent(getApplicationContext(), UserCreationActivity.class);
                            // These extra keys must match the ones UserCreationActivity.onCreate
                            // reads in its legacy branch: userId, firstName, lastName, userPhone
                            // and userEmail.
                            intent.putExtra("userId", id);
                            intent.putExtra("firstName", firstName);
                            intent.putExtra("lastName", lastName);
                            intent.putExtra("userLevel", level);
                            intent.putExtra("userPhone", phone);
                            intent.putExtra("userEmail", email);

                            startActivity(intent);
                            finish();
                        } else {
                            // A 2xx reply that TokenUtils does not count as a login is reported as
                            // wrong credentials.
                            showErrorToast("Error", "Incorrect username or password.");
                            runOnUiThread(() -> hideProgressOnSuccess());
                        }
                    } catch (Exception ex) {
                        showErrorToast("Error", "Something went wrong, please try again later.");
                    }
                } else {
                    try {
                        String callResponse = response.body().string();
                        // For an error status the body is expected to be JSON with a message
                        // field, and that message is shown as-is. If parsing fails, the generic
                        // legacy-check message is shown instead.
                        Map<String, String> responseMap = new Gson().fromJson(callResponse, Map.class);
                        String message = responseMap.get("message");
                        showErrorToast("Error", message);

                        runOnUiThread(() -> hideProgressOnFailure());
                    } catch (Exception ex) {
                        showErrorToast("Error", "Could not check if legacy user exists.");
                    }
                }
            }

            private void hideProgressOnSuccess() {
                progressBar.setVisibility(View.GONE);
            }

            private void hideProgressOnFailure() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reads the username and password from the UserInfo preferences. Only when both are non-empty
     * does it fill the inputs and call login, which bypasses the empty-field checks in onClick.
     */
    private void loadSavedCredentials() {
        try {
            SharedPreferences sharedPref = getSharedPreferences("UserInfo", MODE_PRIVATE);
            if (sharedPref != null) {

                String username = sharedPref.getString("Username", "");
                String password = sharedPref.getString("Password", "");

                // Requiring both values stops an automatic attempt with half a credential pair,
                // e.g. a saved username but an empty password.
                if (!username.isEmpty() && !password.isEmpty()) {
                    usernameInput.setText(username);
                    passwordInput.setText(password);

                    login();
                }
            }
        } catch (Exception ex) {
            showErrorToast("Error", ex.getMessage());
        }
    }

    /**
     * Hides the whole form while an automatic login from onResume extras runs, leaving only the
     * progress bar in view.
     */
    private void hideLoginViews() {
        ImageView logoImage = findViewById(R.id.imageView);
        TextView headerText = findViewById(R.id.textView14);
        TextView subheaderText = findViewById(R.id.textView15);
        TextInputLayout passwordLayout = findViewById(R.id.authcode);
        TextInputLayout emailLayout = findViewById(R.id.email);

        loginButton.setVisibility(View.INVISIBLE);
        passwordLayout.setVisibility(View.INVISIBLE);
        emailLayout.setVisibility(View.INVISIBLE);
        forgotPasswordButton.setVisibility(View.INVISIBLE);
        logoImage.setVisibility(View.INVISIBLE);
        headerText.setVisibility(View.INVISIBLE);
        subheaderText.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the progress bar, posts the current input values and branches on the response. The
     * new-password branch reads usernameInput again inside the callback, so it sends whatever the
     * field holds when the response arrives.
     */
    private void login() {
        progressBar.setVisibility(View.VISIBLE);
        FormBody body = new FormBody.Builder()
                .add("username", usernameInput.getText().toString())
                .add("password", passwordInput.getText().toString())
                .build();

        apiClient.login(body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure runs off the main thread, so the progress bar is hidden through
                // runOnUiThread.
                Log.e("fail test", e.getMessage());
                showErrorToast("Error", "Something went wrong, please try again later.");
                runOnUiThread(() -> progressBar.setVisibility(View.GONE));
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    // Token in response body variable
                    try {
                        final String callResponse = response.body().string();
                        Intent intent;

                        // The outcomes are checked in order: a new-password challenge first, then
                        // a non-employee account whose tokens save successfully, then a rejection.
                        // Because && short-circuits, saveTokens only runs when isNotEmployee is
                        // true, so other responses never write tokens.
                        if (TokenUtils.requiresNewPassword(callResponse)) {
                            intent = new Intent(getApplicationContext(), UserCreationActivity.class);
                            intent.putExtra("userNewPasswordRequired", "true");
                            intent.putExtra("email", usernameInput.getText().toString());
                            // The session from the challenge response is what UserCreationActivity
                            // later sends, along with the email, when setting the new password.
                            intent.putExtra("session", TokenUtils.getSession(callResponse));
                        } else if (TokenUtils.isNotEmployee(callResponse) && saveTokens(callResponse)) {
                            intent = new Intent(getApplicationContext(), WebViewActivity.class);
                        } else {
                            showErrorToast("Error", "You don't have permission in this application");
                            Log.e("token error", "Couldn't get token from response");
                            // On rejection a new MainActivity starts and this one finishes. The
                            // new instance runs autoLogin against whatever token is stored at that
                            // point.
                            intent = new Intent(getApplicationContext(), MainActivity.class);
                        }

                        startActivity(intent);
                        finish();
                    } catch (Exception ex) {
                        showErrorToast("Error", "Something went wrong, please try again later.");
                    }
                } else {
                    // Any non-2xx status, not only bad credentials, is retried against the legacy
                    // admin endpoint.
                    checkLegacyUser();
                }
            }
        });
    }

    /**
     * Stores both tokens extracted from the response in myPrefs and reports whether a non-empty
     * access token was found. The previous tokens are replaced even when extraction yields
     * nothing, and commit writes synchronously, so the values are saved before the next activity
     * reads them.
     */
    private boolean saveTokens(String responseBody) {
        String access = TokenUtils.getAccessToken(responseBody);
        String freshToken = TokenUtils.getRefreshToken(responseBody);
        prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("token", access);
        prefEditor.putString("refresh-token", freshToken);
        prefEditor.commit();

        // Example: if the access token extracts as "", an empty token is stored and false is
        // returned, which sends login to its rejection branch.
        return access != null && !access.isEmpty();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        // The reset screen replaces this one. UserPasswordResetActivity.onBack later starts a
        // fresh MainActivity.
        if (viewId == R.id.btn_forgot_password) {
            Intent intent = new Intent(getApplicationContext(), UserPasswordResetActivity.class);
            startActivity(intent);
            finish();
        } else if (viewId == R.id.loginButton) {
            // Both fields are checked before deciding, so a single tap with both empty marks both
            // fields with an error.
            Boolean usernameValid = true, passwordValid = true;
            if (TextUtils.isEmpty(usernameInput.getText())) {
                usernameValid = false;
                usernameInput.setError("Required field");
            }
            if (TextUtils.isEmpty(passwordInput.getText())) {
                passwordValid = false;
                passwordInput.setError("Required field");
            }

            if (usernameValid && passwordValid) {
                login();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // ApiService is built from resources before autoLogin, because both autoLogin and login
        // use apiClient right away.
        apiClient = new ApiService(getResources());

        TextInputLayout passwordLayout = findViewById(R.id.authcode);
        TextInputLayout emailLayout = findViewById(R.id.email);
        progressBar = findViewById(R.id.pb_login_loading);
        loginButton = findViewById(R.id.loginButton);
        forgotPasswordButton = findViewById(R.id.btn_forgot_password);
        // The EditTexts are taken from their TextInputLayouts, so the layout IDs email and
        // authcode determine which fields hold the username and password.
        usernameInput = emailLayout.getEditText();
        passwordInput = passwordLayout.getEditText();

        loginButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);

        // autoLogin runs last, after all views are bound, because its saved-credentials path
        // writes into the inputs and shows the progress bar.
        autoLogin();
    }

    /**
     * Every resume hides the progress bar, then looks for covr-username and covr-password extras,
     * which UserCreationActivity.onFinished sets. When both are non-empty, it logs in with them
     * while the form is hidden. Since autoLogin already ran in onCreate, a login may already be in
     * progress by the time this check happens.
     */
    @Override
    public void onResume() {
        super.onResume();

        progressBar.setVisibility(View.GONE);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String newUsername = extras.getString("covr-username", "");
            String newPw = extras.getString("covr-password", "");

            if (!newUsername.isEmpty() && !newPw.isEmpty()) {
                usernameInput.setText(newUsername);
                passwordInput.setText(newPw);
                hideLoginViews();

                login();
            }
        }
    }
}
