/*
 * Drives the whole app end to end through Phone, which types, taps, restarts and advances time,
 * and asserts on the text screen Phone returns after each action. Each test gets a fresh Phone and
 * so a fresh BackEnd seeded from accounts.json, and both are stopped afterwards, so accounts,
 * tokens and mail never carry over between tests. Screens are matched by substring: "== Name" is
 * the top activity, "(off)" marks a disabled view, and a toast line appears only on the screen
 * that follows the action that showed it. The last test instead builds UserPasswordResetActivity
 * directly with toast extras and counts the toasts shown.
 */
package com.aldaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import phone.Phone;

/** Each job as a user runs it from the launcher, on the back end replacement. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Phone phone;
    /**
     * The screen text after the most recent action, overwritten by every run call.
     */
    private String screen;

    @Before
    public void launch() throws Exception {
        phone = new Phone();
        screen = phone.launch();
    }

    @After
    public void stop() {
        // Closes every open activity and shuts the local back end, so its port is free for the
        // next test's Phone.
        phone.stop();
    }

    private String run(String... actions) throws Exception {
        // Only the final screen is kept, so a toast or mail line printed after an earlier action
        // in the same call is lost to the assertions that follow.
        for (String action : actions) screen = phone.act(action);
        return screen;
    }

    private String signIn(String email, String password) throws Exception {
        return run("type email " + email, "type authcode " + password, "tap loginButton");
    }

    private String mailed() {
        // The newest mail, as BackEnd records it in the form "to | subject | text"; this throws if
        // nothing has been mailed yet, because the index would be -1.
        String mail = phone.backEnd.mail.get(phone.backEnd.mail.size() - 1);
        // Keeps the word after the last space, which is the code or password that ends the text:
        // "... | Your confirmation code is 123456" gives "123456".
        return mail.substring(mail.lastIndexOf(' ') + 1);
    }

    @Test
    public void signInReachesTheDashboardWithTheToken() throws Exception {
        assertTrue(screen.startsWith("== MainActivity") && screen.contains("btn_forgot_password"));
        run("tap loginButton");
        // An empty form puts a required-field error on both inputs and shows no toast.
        assertTrue(screen.contains("email \"\" hint: Email error: Required field"));
        assertTrue(screen.contains("authcode \"\" hint: Password error: Required field"));
        assertFalse(screen.contains("toast"));

        signIn("manager@example.com", "Manager1!");
        assertTrue(screen.contains("== WebViewActivity"));
        // Phone prints the WebView's last URL together with its extra headers; a JWT begins with
        // "ey" because its header is base64url-encoded JSON starting with {".
        assertTrue(screen.contains("http://localhost:8642/manager/ headers: {") && screen.contains("Authorization=Bearer ey"));
    }

    @Test
    public void aSavedTokenOpensTheDashboardAndIsRefreshedOnceExpired() throws Exception {
        signIn("manager@example.com", "Manager1!");
        // Cuts the token out of the printed headers map, from "Bearer " up to the next comma or
        // closing brace.
        String token = screen.replaceAll("(?s).*Bearer ([^,}]*).*", "$1");
        // After a relaunch the saved token opens the dashboard directly, with no sign-in.
        assertTrue(run("restart").contains("== WebViewActivity") && screen.contains(token));

        // 3601 seconds is one second past BackEnd's 3600-second TOKEN_LIFE, so on relaunch the
        // token counts as expired and a different one has to reach the dashboard.
        run("wait 3601", "restart");
        assertTrue(screen.contains("== WebViewActivity"));
        assertFalse(screen.contains(token));
    }

    @Test
    public void savedCredentialsFillTheFormAndSignIn() throws Exception {
        // Writing the "UserInfo" preferences file by hand and relaunching is enough for the app to
        // fill in the form and sign in on its own.
        run("pref UserInfo Username manager@example.com", "pref UserInfo Password Manager1!", "restart");
        assertTrue(screen.contains("== WebViewActivity") && screen.contains("Authorization=Bearer ey"));
    }

    @Test
    public void anEmployeeIsRefused() throws Exception {
        signIn("employee@example.com", "Employee1!");
        assertTrue(screen.contains("== MainActivity"));
        assertTrue(screen.contains("toast: Error - You don't have permission in this application"));

        // With the back end down every request fails, and the loading indicator must be hidden
        // again, since Phone leaves out any view that is not shown.
        phone.backEnd.stop();
        signIn("manager@example.com", "Manager1!");
        assertTrue(screen.contains("toast: Error - Something went wrong, please try again later."));
        assertFalse(screen.contains("pb_login_loading"));
    }

    @Test
    public void firstSignInSetsThePasswordAndProfile() throws Exception {
        // This account starts on the new-password step, whose Next button stays disabled until
        // both fields hold the same valid password.
        signIn("newmanager@example.com", "Welcome1!");
        assertTrue(screen.contains("btn_password_next \"Next\" (off)"));
        run("type tp_user_password1 abcdefg1!", "type tp_user_password2 abcdefg1!");
        // Equal fields without an uppercase letter keep Next disabled.
        assertTrue("no uppercase", screen.contains("(off)"));
        run("type tp_user_password1 Abcdefg1!");
        assertTrue("fields differ", screen.contains("(off)"));
        run("type tp_user_password2 Abcdefg1!");
        assertFalse(screen.contains("(off)"));

        run("tap btn_password_next");
        // The profile step opens pre-filled with the account's stored name, birthday and phone,
        // the phone formatted as (555)345-6789.
        assertTrue(screen.contains("tv_first_name \"Nina\"") && screen.contains("date_birthday \"11/30/1988\""));
        assertTrue(screen.contains("tv_mobile_phone \"(555)345-6789\""));
        // A "type" action with no text clears the field, so submitting shows the required-field
        // error.
        run("type tv_first_name", "tap btn_personal_info");
        assertTrue(screen.contains("tv_first_name \"\" hint: First name error: Required field"));
        // The birthday is entered through the date picker's text-input mode and then confirmed.
        run("type tv_first_name Nora", "type tv_mobile_phone 5559998888", "tap date_birthday",
                "tap mtrl_picker_header_toggle", "type mtrl_picker_text_input_date 04/05/1991", "tap confirm_button");
        // The ten digits typed are shown formatted as (555)999-8888.
        assertTrue(screen.contains("tv_mobile_phone \"(555)999-8888\"") && screen.contains("date_birthday \"04/05/1991\""));

        run("tap btn_personal_info");
        assertTrue(screen.contains("btn_finished_next"));
        run("tap btn_finished_next");
        assertTrue(screen.contains("== WebViewActivity") && screen.contains("Authorization=Bearer ey"));
    }

    @Test
    public void anOldSystemAdminIsMigrated() throws Exception {
        signIn("oldadmin", "wrong");
        // The wrong password gives the same message that BackEnd's login sends on failure.
        assertTrue(screen.contains("toast: Error - Incorrect username or password."));

        signIn("oldadmin", "oldpass1");
        // The legacy password is accepted, and the user moves through the system-update step to
        // the email step.
        run("tap btn_system_update_next", "tap btn_email_next");
        assertTrue(screen.contains("tp_user_email \"\" hint: Email error: Required field"));
        run("type tp_user_email oscar", "tap btn_email_next");
        assertTrue(screen.contains("error: Email not valid"));
        // A valid, unused email migrates the admin; BackEnd then mails a temporary password and
        // the app returns to sign-in.
        run("type tp_user_email oscar.new@example.com", "tap btn_email_next", "tap btn_email_notification_next");
        assertTrue(screen.contains("== MainActivity") && screen.contains("toast: Email sent - "));

        // The mailed temporary password signs the new account in and leads to the new-password
        // step.
        signIn("oscar.new@example.com", mailed());
        assertTrue(screen.contains("== UserCreationActivity") && screen.contains("tp_user_password1"));
        // Waiting past the token's life between setting the password and sending the profile makes
        // BackEnd reject the update as expired.
        run("type tp_user_password1 Abcdefg1!", "type tp_user_password2 Abcdefg1!", "tap btn_password_next",
                "wait 3601", "tap btn_personal_info");
        // The error leaves the user on the profile step rather than moving on.
        assertTrue(screen.contains("toast: Error - Token expired") && screen.contains("btn_personal_info"));
    }

    @Test
    public void passwordRecoveryWithTheMailedCode() throws Exception {
        run("tap btn_forgot_password", "tap btn_go_back");
        assertTrue(screen.contains("== MainActivity"));
        run("tap btn_forgot_password", "type tp_user_email manager@example.com", "tap btn_email_recovery_next");
        assertTrue(screen.contains("toast: Code sent - "));
        run("tap btn_go_back2");
        assertTrue(screen.contains("== MainActivity"));

        // Putting "1" in front of the mailed six-digit code makes a seven-digit code that can
        // never match, so the confirmation is refused.
        run("tap btn_forgot_password", "type tp_user_email manager@example.com", "tap btn_email_recovery_next",
                "type tp_confirmation_code 1" + mailed(), "tap btn_check_email_next",
                "type tp_user_password1 Newpass1!", "type tp_user_password2 Newpass1!", "tap btn_password_next");
        assertTrue(screen.contains("toast: Error - Invalid verification code provided, please try again."));

        // Asking for a code again replaces the stored one, so only the newest mail is valid.
        run("back", "restart", "tap btn_forgot_password", "type tp_user_email manager@example.com",
                "tap btn_email_recovery_next");
        run("type tp_confirmation_code " + mailed(), "tap btn_check_email_next",
                "type tp_user_password1 Newpass1!", "type tp_user_password2 Newpass1!", "tap btn_password_next");
        assertTrue(screen.contains("== MainActivity") && screen.contains("toast: Password changed - "));
        // The changed password now signs in.
        assertTrue(signIn("manager@example.com", "Newpass1!").contains("== WebViewActivity"));
    }

    @Test
    public void theDashboardBridgeAndLinks() throws Exception {
        signIn("manager@example.com", "Manager1!");
        // Phone and SMS links are handed to other apps through DIAL and VIEW intents, and so are
        // web pages on another host.
        assertTrue(run("link tel:5551234567").contains("leaves the app: android.intent.action.DIAL tel:5551234567"));
        assertTrue(run("link sms:5551234567").contains("leaves the app: android.intent.action.VIEW sms:5551234567"));
        assertTrue(run("link https://example.org/help").contains("leaves the app: android.intent.action.VIEW https://example.org/help"));
        // A link on the dashboard's own host stays inside the WebView and leaves nothing.
        run("link http://localhost:8642/manager/team");
        assertTrue(screen.contains("webView1 http://localhost:8642/manager/team") && !screen.contains("leaves"));
        // The page bridge's reload loads the dashboard root again, sending the auth headers with
        // it.
        run("js reloadWebView");
        assertTrue(screen.contains("webView1 http://localhost:8642/manager/ headers: {"));
        // A failed page load sends the user back to MainActivity.
        assertTrue(run("fail").contains("opens MainActivity"));

        run("js appLogout");
        assertTrue(screen.contains("== MainActivity"));
        // After logging out, a relaunch stays on sign-in, so no saved token is left to reuse.
        assertTrue(run("restart").contains("== MainActivity"));
    }

    /**
     * Launches UserPasswordResetActivity with toast extras, takes it through pause and resume, and
     * returns how many toasts the application has shown so far in this test.
     */
    private int toastsShownFor(String title, String message, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserPasswordResetActivity.class)
                .putExtra("toast-title", title).putExtra("toast-message", message).putExtra("toast-type", type);
        ActivityController<UserPasswordResetActivity> controller = Robolectric.buildActivity(UserPasswordResetActivity.class, intent).setup();
        controller.pause().resume();
        // The count runs on across calls within one test, so each assertion below adds at most one
        // toast to the total before it.
        return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
    }

    @Test
    public void toastExtrasShowTheirToastOnce() {
        // An empty message shows nothing, and so does the "warning" type; "success" adds the first
        // toast, and "error" takes the total to 2, so a resume never shows the same toast again.
        assertEquals(0, toastsShownFor("Title", "", "success"));
        assertEquals(0, toastsShownFor("Title", "Message", "warning"));
        assertEquals(1, toastsShownFor("Title", "Message", "success"));
        assertEquals(2, toastsShownFor("Title", "Message", "error"));
    }
}
