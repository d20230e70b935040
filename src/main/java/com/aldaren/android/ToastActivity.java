/*
 * Activity that swaps fragments into one container and shows custom toasts, including a toast
 * requested through intent extras. onCreate applies the theme and a full-screen window with no
 * title. onResume reads three string extras, shows a success or error toast, and then removes the
 * extras. showFragment and the two toast methods are public, so callers can change the step or
 * report results.
 */
package com.aldaren.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.covrmgr.android.R;

public class ToastActivity extends AppCompatActivity {

    private void showToast(View view) {
        Toast toast = new Toast(getApplicationContext());
        // Placed near the top of the screen, 50 pixels down, for the long duration.
        toast.setGravity(Gravity.TOP, 0, 50);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }

    private void showToastView(String title, String message, View toastLayout) {
        TextView tvTitle = toastLayout.findViewById(R.id.tv_toast_title);
        TextView tvMessage = toastLayout.findViewById(R.id.tv_toast_message);
        tvTitle.setText(title);
        tvMessage.setText(message);
        // Only the show call is posted to the UI thread. The layout is inflated and the texts are
        // set on the calling thread first.
        runOnUiThread(() -> showToast(toastLayout));
    }

    public void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replaces whatever fragment is in the container. Nothing is added to the back stack, so
        // Back does not return to the previous fragment.
        transaction.replace(R.id.fl_user_creation, fragment);
        transaction.commit();
    }

    public void showErrorToast(String title, String message) {
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup group = findViewById(R.id.custom_toast_layout_id);
        View layout = inflater.inflate(R.layout.custom_error_toast, group);
        showToastView(title, message, layout);
    }

    public void showSuccessToast(String title, String message) {
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup group = findViewById(R.id.custom_toast_layout_id);
        View layout = inflater.inflate(R.layout.custom_toast, group);
        showToastView(title, message, layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        // requestWindowFeature only takes effect if it is called before any content is added to
        // the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle params = getIntent().getExtras();

        if (params != null) {

            String title = params.getString("toast-title");
            String message = params.getString("toast-message");
            String type = params.getString("toast-type");

            // All three extras must be present and non-empty. A type other than "success" or
            // "error" shows nothing, but the extras are still removed below.
            if (title != null && message != null && type != null &&
                    !title.isEmpty() && !message.isEmpty() && !type.isEmpty()) {
                if (type.equals("success")) showSuccessToast(title, message);
                if (type.equals("error")) showErrorToast(title, message);
            }

            // getIntent returns the same intent on every resume, so removing the extras stops the
            // toast from being shown again.
            getIntent().removeExtra("toast-title");
            getIntent().removeExtra("toast-message");
            getIntent().removeExtra("toast-type");
        }
    }
}
