/*
 * Asks for the email address used to recover a password. An empty field, or one that fails
 * Android's email pattern, gets an inline error. Otherwise the address goes into the
 * activity-scoped UserViewModel and the host is told through RecoveryListener. The fragment is its
 * own click listener for the back button, which RecoveryListener also handles, and the host must
 * implement that interface.
 */
package com.aldaren.android;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.covrmgr.android.R;
import com.google.android.material.textfield.TextInputLayout;

public class PasswordRecoveryFragment extends Fragment implements View.OnClickListener {

    public interface RecoveryListener {
        void onRecoveryNext();
        void onBack();
    }

    private RecoveryListener listener;
    private Button nextButton;
    private EditText emailInput;
    private UserViewModel viewModel;
    private View rootView;
    private Button backButton;

    /**
     * The empty check comes first, so an empty field shows "Required field" rather than "Email not
     * valid".
     */
    private void onNextClicked(View v) {
        if (TextUtils.isEmpty(emailInput.getText())) {
            emailInput.setError("Required field");
        } else {
            if (android.util.Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches()) {
                viewModel.getUserData().setEmail(emailInput.getText().toString());
                listener.onRecoveryNext();
            } else {
                emailInput.setError("Email not valid");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_password_recovery, container, false);
        viewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);

        nextButton = rootView.findViewById(R.id.btn_email_recovery_next);
        TextInputLayout inputLayout = rootView.findViewById(R.id.tp_user_email);
        emailInput = inputLayout.getEditText();
        backButton = rootView.findViewById(R.id.btn_go_back);
        // The back button is wired here in onCreateView, while the Next button is wired in
        // onStart.
        backButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        nextButton.setOnClickListener(this::onNextClicked);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement RecoveryListener.
        listener = (RecoveryListener) context;
    }

    @Override
    public void onClick(View v) {
        // Only the back button's id calls onBack. Clicks from other views do nothing.
        if (v.getId() == R.id.btn_go_back) {
            listener.onBack();
        }
    }
}
