/*
 * Collects a confirmation code, copies it into the activity-scoped UserViewModel without checking
 * it, and signals the host through CodeListener, which also receives back presses. The fragment is
 * its own View.OnClickListener for the back button, wired in onCreateView. The submit button uses
 * a method reference wired in onStart. The host activity must implement CodeListener.
 */
package com.aldaren.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.covrmgr.android.R;
import com.google.android.material.textfield.TextInputLayout;

public class ForgotPasswordCodeFragment extends Fragment implements View.OnClickListener {

    public interface CodeListener {
        void onCodeSubmitted();
        void onBack();
    }

    private CodeListener listener;
    private Button nextButton;
    private EditText codeInput;
    private UserViewModel viewModel;
    private View rootView;
    private Button backButton;

    /**
     * Nothing checks for empty input: an empty field is stored as "" and is still reported as
     * submitted.
     */
    private void onSubmitCode(View v) {
        viewModel.getUserData().setConfirmationCode(codeInput.getText().toString());
        listener.onCodeSubmitted();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_forgot_password_code, container, false);
        viewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);

        nextButton = rootView.findViewById(R.id.btn_check_email_next);
        TextInputLayout inputLayout = rootView.findViewById(R.id.tp_confirmation_code);
        codeInput = inputLayout.getEditText();
        backButton = rootView.findViewById(R.id.btn_go_back2);
        // The fragment itself is the click target, so onClick must tell buttons apart by id.
        backButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        nextButton.setOnClickListener(this::onSubmitCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement CodeListener.
        listener = (CodeListener) context;
    }

    @Override
    public void onClick(View v) {
        // Only the back button's id is acted on. Any other view id is ignored.
        if (v.getId() == R.id.btn_go_back2) {
            listener.onBack();
        }
    }
}
