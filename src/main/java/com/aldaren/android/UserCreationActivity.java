/*
 * Hosts the account setup flow one fragment at a time, with UserViewModel's UserData as the shared
 * state that every step reads and writes. Intent extras pick one of two paths. A new-password
 * challenge starts at PasswordFragment, then updatePassword stores a user id and access token,
 * fetchUserData loads the profile, and PersonalInfoFragment leads to updateUser and
 * FinishedFragment. A legacy user starts at SystemUpdateFragment, then EmailFragment leads to
 * createUser and EmailNotificationFragment. Fragment listener callbacks are the only triggers for
 * each request, and both paths end by returning to MainActivity, either with credentials for
 * automatic login or with a success notice.
 */
package com.aldaren.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.covrmgr.android.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

public class UserCreationActivity extends ToastActivity implements EmailFragment.EmailListener, PasswordFragment.PasswordListener, PersonalInfoFragment.PersonalInfoListener, SystemUpdateFragment.SystemUpdateListener, FinishedFragment.OnFinishedListener, EmailNotificationFragment.NotificationListener {

    private ApiService apiClient;
    /**
     * Obtained through ViewModelProvider with this activity as owner, so anything requesting
     * UserViewModel from the same owner shares one UserData instance.
     */
    private UserViewModel viewModel;

    /**
     * Requires the userId and session that updatePassword has just set. It loads first name, last
     * name, phone and birthday into UserData, and only then shows PersonalInfoFragment.
     */
    private void fetchUserData() {
        apiClient.getAdmin(
                viewModel.getUserData().getUserId(),
                viewModel.getUserData().getSession(),
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        showErrorToast("Error", e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            try {
                                final String callResponse = response.body().string();
                                Map<String, String> responseMap = new Gson().fromJson(callResponse, Map.class);
                                viewModel.getUserData().setFirstName(responseMap.get("firstName"));
                                viewModel.getUserData().setLastName(responseMap.get("lastName"));
                                viewModel.getUserData().setPhone(responseMap.get("phone"));

                                // The birthday arrives in the AMERICAN format and is kept as a
                                // Date. updateUser later formats that Date as ISO8601 when sending
                                // it back.
                                String dobString = responseMap.get("birthday");
                                Date dob = DateUtils.parseDate(dobString, DateFormatType.AMERICAN);
                                viewModel.getUserData().setBirthday(dob);

                                // Any exception from reading the body, parsing or the setters
                                // lands in the catch below, and PersonalInfoFragment is then not
                                // shown.
                                showFragment(new PersonalInfoFragment());
                            } catch (Exception ex) {
                                showErrorToast("Error", "Something went wrong, please try again later.");
                            }
                        } else {
                            try {
                                final String callResponse = response.body().string();
                                Map<String, String> responseMap = new Gson().fromJson(callResponse, Map.class);
                                String message = responseMap.get("message");
                                showErrorToast("Error", message);
                            } catch (Exception ex) {
                                showErrorToast("Error", "Could not get user data.");
                            }
                        }
                    }
                });
    }

    /**
     * Posts email, first name and last name to the migrate endpoint for the userId set in
     * onCreate. It uses whatever values UserData holds once EmailFragment has reported
     * onEmailNext.
     */
    private void createUser() {
        final FormBody body = new FormBody.Builder()
                .add("email", viewModel.getUserData().getEmail())
                .add("firstname", viewModel.getUserData().getFirstName())
                .add("lastname", viewModel.getUserData().getLastName())
                .build();

        apiClient.migrateAdmin(viewModel.getUserData().getUserId(), body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showErrorToast("Error", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    // The body is not read on success, so close releases the response.
                    response.close();
                    showFragment(new EmailNotificationFragment());
                } else {
                    try {
                        final String callResponse = response.body().string();
                        Map<String, String> responseMap = new Gson().fromJson(callResponse, Map.class);
                        String message = responseMap.get("message");
                        showErrorToast("Error", message);
                    } catch (Exception ex) {
                        showErrorToast("Error", "Could not create user.");
                    }
                }
            }
        });
    }

    /**
     * Sends the new password together with the email and challenge session that came from
     * MainActivity. On success it sets userId and session from the response and chains straight
     * into fetchUserData.
     */
    private void updatePassword() {
        final FormBody body = new FormBody.Builder()
                .add("email", viewModel.getUserData().getEmail())
                .add("newPassword", viewModel.getUserData().getPassword())
                .add("session", viewModel.getUserData().getSession())
                .build();

        apiClient.setNewPassword(body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showErrorToast("Error", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    try {
                        String callResponse = response.body().string();
                        viewModel.getUserData().setUserId(TokenUtils.getUsername(callResponse));
                        // From here on, session holds an access token rather than the challenge
                        // session, and fetchUserData and updateUser pass it as their credential.
                        viewModel.getUserData().setSession(TokenUtils.getAccessToken(callResponse));
                        fetchUserData();
                    } catch (Exception ex) {
                        showErrorToast("Error", "Something went wrong, please try again later.");
                    }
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

    /**
     * Sends the full profile plus the password to the stored userId, authorized by the session
     * value. The birthday is formatted as ISO8601 from the Date that fetchUserData parsed.
     */
    private void updateUser() {
        final FormBody body = new FormBody.Builder()
                .add("firstName", viewModel.getUserData().getFirstName())
                .add("lastName", viewModel.getUserData().getLastName())
                .add("birthday", DateUtils.formatDate(viewModel.getUserData().getBirthday(), DateFormatType.ISO8601))
                .add("password", viewModel.getUserData().getPassword())
                .add("phone", viewModel.getUserData().getPhone())
                .add("email", viewModel.getUserData().getEmail())
                .build();

        apiClient.putAdmin(
                viewModel.getUserData().getUserId(),
                body,
                viewModel.getUserData().getSession(),
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        showErrorToast("Error", e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Error statuses show the server's message field, or a fixed message if
                        // the body cannot be parsed. The flow then stays on the current fragment.
                        if (!response.isSuccessful()) {
                            try {
                                String callResponse = response.body().string();
                                Map<String, String> responseMap = new Gson().fromJson(callResponse, Map.class);
                                String message = responseMap.get("message");
                                showErrorToast("Error", message);
                            } catch (Exception ex) {
                                showErrorToast("Error", "Could not update user.");
                            }
                        } else {
                            response.close();
                            // The body is unused on success, so it is closed before
                            // FinishedFragment is shown.
                            showFragment(new FinishedFragment());
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_activity);

        apiClient = new ApiService(getResources());
        viewModel = new ViewModelProvider(this).get(UserViewModel.class);

        // Both launches from MainActivity add extras, so getExtras is expected to be non-null
        // here.
        String newPasswordRequired = getIntent().getExtras().getString("userNewPasswordRequired");

        Fragment fragment;
        // Only the exact string "true" selects the password branch. MainActivity.login sets it
        // that way, while checkLegacyUser sets no such extra, so for legacy users this reads null.
        if (newPasswordRequired != null && newPasswordRequired.equals("true")) {
            viewModel.getUserData().setEmail(getIntent().getExtras().getString("email"));
            viewModel.getUserData().setSession(getIntent().getExtras().getString("session"));

            fragment = new PasswordFragment();
        } else {
            viewModel.getUserData().setUserId(getIntent().getExtras().getString("userId"));
            viewModel.getUserData().setFirstName(getIntent().getExtras().getString("firstName"));
            viewModel.getUserData().setLastName(getIntent().getExtras().getString("lastName"));
            viewModel.getUserData().setPhone(getIntent().getExtras().getString("userPhone"));
            viewModel.getUserData().setEmail(getIntent().getExtras().getString("userEmail"));

            // The legacy branch keeps the profile fields passed by checkLegacyUser; userLevel is
            // sent but not read here.
            fragment = new SystemUpdateFragment();
        }

        showFragment(fragment);
    }

    @Override
    public void onPasswordChanged() {
        updatePassword();
    }

    @Override
    public void onSystemUpdateNext() {
        // SystemUpdateFragment only advances the screen; no request is made until EmailFragment
        // reports.
        showFragment(new EmailFragment());
    }

    @Override
    public void onEmailNext() {
        createUser();
    }

    @Override
    public void onPersonalInfoSubmitted() {
        updateUser();
    }

    @Override
    public void onFinished() {
        // Remove credentials
        getIntent().removeExtra("Username");
        getIntent().removeExtra("Password");

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // These extra names match the ones MainActivity.onResume reads. Both must be non-empty
        // there for the automatic login to run.
        intent.putExtra("covr-username", viewModel.getUserData().getEmail());
        intent.putExtra("covr-password", viewModel.getUserData().getPassword());
        startActivity(intent);

        // Finishing keeps this flow off the back stack once the new MainActivity is showing.
        finish();
    }

    @Override
    public void onNotificationNext() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // The email-sent notice travels to the new MainActivity as toast-title, toast-message and
        // toast-type extras.
        intent.putExtra("toast-title", getResources().getString(R.string.title_email_sent));
        intent.putExtra("toast-message", getResources().getString(R.string.message_email_sent));
        intent.putExtra("toast-type", "success");

        startActivity(intent);
        finish();
    }
}
