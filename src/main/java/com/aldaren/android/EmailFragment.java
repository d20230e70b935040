/*
 * Screen step that collects an email address. It checks that the address is non-empty and matches
 * Android's email pattern, stores it in the activity-scoped UserViewModel, and tells the host
 * activity to move on. The host must implement EmailListener, because onAttach casts the context
 * to it. The click handler is attached in onStart, which runs after onCreateView has looked up the
 * views.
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

public class EmailFragment extends Fragment {

    public interface EmailListener {
        void onEmailNext();
    }

    private EmailListener listener;
    private Button nextButton;
    private EditText emailInput;
    private UserViewModel viewModel;
    private View rootView;

    /**
     * Errors are shown on the input field itself. Only a valid address reaches the view model and
     * the listener.
     */
    private void onNextClicked(View v) {
        if (TextUtils.isEmpty(emailInput.getText())) {
            emailInput.setError("Required field");
        } else {
            if (android.util.Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches()) {
                viewModel.getUserData().setEmail(emailInput.getText().toString());
                listener.onEmailNext();
            } else {
                emailInput.setError("Email not valid");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_email, container, false);
        // Scoped to the activity, so every fragment hosted there shares the same UserViewModel
        // instance.
        viewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);

        TextInputLayout inputLayout = rootView.findViewById(R.id.tp_user_email);
        nextButton = rootView.findViewById(R.id.btn_email_next);
        emailInput = inputLayout.getEditText();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // setOnClickListener replaces any earlier listener, so running this on every start leaves
        // one handler.
        nextButton.setOnClickListener(this::onNextClicked);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement EmailListener.
        listener = (EmailListener) context;
    }
}
