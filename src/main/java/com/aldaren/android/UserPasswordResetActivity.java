/*
 * Walks a user through password recovery using three fragments that share UserViewModel's
 * UserData. PasswordRecoveryFragment collects the email and triggers onRecoveryNext, which
 * requests a code and then shows ForgotPasswordCodeFragment. Submitting the code shows
 * PasswordFragment, and a changed password calls resetPassword. Since resetPassword sends email,
 * code and password together, all three must be in UserData by then. On success the user returns
 * to MainActivity with a success notice.
 */
package com.aldaren.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.ViewModelProvider;

import com.covrmgr.android.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

public class UserPasswordResetActivity extends ToastActivity implements PasswordRecoveryFragment.RecoveryListener, PasswordFragment.PasswordListener, ForgotPasswordCodeFragment.CodeListener {

    private ApiService apiClient;
    private UserViewModel viewModel;

    /**
     * Relies on earlier steps: the email from the recovery screen, the code from the code screen
     * and the password from PasswordFragment.
     */
    private void resetPassword() {
        FormBody body = new FormBody.Builder()
                .add("email", viewModel.getUserData().getEmail())
                .add("confirmationCode", viewModel.getUserData().getConfirmationCode())
                .add("password", viewModel.getUserData().getPassword())
                .build();

        apiClient.confirmForgotPassword(body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("fail test", e.getMessage());
                // A network failure keeps the user on PasswordFragment with a fixed message, so
                // they can try again.
                showErrorToast("Error", "Could not update password.");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    // The body is unused on success, so it is closed before leaving.
                    response.close();
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // The success notice is passed to the new MainActivity as toast-title,
                    // toast-message and toast-type extras.
                    intent.putExtra("toast-title", getResources().getString(R.string.title_reset_password));
                    intent.putExtra("toast-message", getResources().getString(R.string.message_reset_password));
                    intent.putExtra("toast-type", "success");

                    startActivity(intent);
                    finish();
                } else {
                    try {
                        String callResponse = response.body().string();
                        Map<String, String> responseMap = new Gson().fromJson(callResponse, Map.class);
                        String message = responseMap.get("message");
                        showErrorToast("Error", message);
                    } catch (Exception ex) {
                        showErrorToast("Error", "Could not update password.");
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_activity);

        apiClient = new ApiService(getResources());

        // Scoped to this activity, so the recovery, code and password fragments can all contribute
        // to the same UserData.
        viewModel = new ViewModelProvider(this).get(UserViewModel.class);
        showFragment(new PasswordRecoveryFragment());
    }

    /**
     * Requests a recovery code for the email currently in UserData. The code screen appears only
     * after the server accepts the request.
     */
    @Override
    public void onRecoveryNext() {
        FormBody body = new FormBody.Builder()
                .add("email", viewModel.getUserData().getEmail())
                .build();

        apiClient.forgotPassword(body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("fail test", e.getMessage());
                showErrorToast("Error", "Invalid email");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    response.close();
                    // The fragment switch comes before the success toast, so the user is already
                    // on the code screen when the notice appears.
                    showFragment(new ForgotPasswordCodeFragment());

                    String toastTitle = getResources().getString(R.string.toast_title_password_recovery);
                    String toastMessage = getResources().getString(R.string.toast_message_password_recovery);
                    showSuccessToast(toastTitle, toastMessage);
                } else {
                    try {
                        String callResponse = response.body().string();
                        // Error statuses show the server's message field, or a fixed message if
                        // the body is not JSON with that field.
                        Map<String, String> responseMap = new Gson().fromJson(callResponse, Map.class);
                        String message = responseMap.get("message");
                        showErrorToast("Error", message);
                    } catch (Exception ex) {
                        showErrorToast("Error", "Could not send link.");
                    }
                }
            }
        });
    }

    @Override
    public void onBack() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCodeSubmitted() {
        showFragment(new PasswordFragment());
    }

    @Override
    public void onPasswordChanged() {
        resetPassword();
    }
}
