/*
 * Lets the user choose a password, and enables Next only when it meets five rules and equals the
 * confirmation field. Two text watchers, added in onStart, share the passwordValid and
 * passwordsMatch fields. The first field's watcher recomputes both; the confirmation watcher
 * recomputes only the match and reuses the last validity result. validatePassword also repaints
 * the five rule labels. On click, the password goes into the activity-scoped UserViewModel, and
 * the host, which must implement PasswordListener, is told.
 */
package com.aldaren.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.covrmgr.android.R;
import com.google.android.material.textfield.TextInputLayout;

public class PasswordFragment extends Fragment {

    public interface PasswordListener {
        void onPasswordChanged();
    }

    private PasswordListener listener;

    private Button nextButton;
    private EditText passwordInput;
    private EditText confirmInput;
    private UserViewModel viewModel;

    /**
     * Cached results of the latest checks. Both start false, so Next starts disabled.
     */
    private Boolean passwordValid = false;
    private Boolean passwordsMatch = false;

    private View rootView;
    private TextView rule1Text;
    private TextView rule2Text;
    private TextView rule3Text;
    private TextView rule4Text;
    private TextView rule5Text;
    /**
     * Read once in onCreateView. Used both for labels whose rule is met and for the background of
     * a disabled Next button.
     */
    private int disabledColor;

    /**
     * Resets every label to black, then scans the characters once, greying a label as soon as any
     * character meets its rule. The labels map as follows: rule 1 lowercase, rule 2 uppercase,
     * rule 3 digit, rule 4 special character, rule 5 length of at least 8. An empty string skips
     * the loop and returns false with all labels black.
     */
    private boolean validatePassword(String password) {
        boolean hasUpper = false, hasLower = false, hasDigit = false, hasSpecial = false, hasValidLength = false;
        final int MIN_PASSWORD_LENGTH = 8;

        rule1Text.setTextColor(Color.BLACK);
        rule2Text.setTextColor(Color.BLACK);
        rule3Text.setTextColor(Color.BLACK);
        rule4Text.setTextColor(Color.BLACK);
        rule5Text.setTextColor(Color.BLACK);

        // Each rule that is met is shown in the disabled color
        String specialChars = "!@#$%&*()'+,-./:;<=>?[]^_`{|}";
        char ch;
        for(int i=0;i < password.length();i++) {
            ch = password.charAt(i);
            if( Character.isLowerCase(ch) ) {
                hasLower = true;
                rule1Text.setTextColor(disabledColor);
            }
            if( Character.isUpperCase(ch) ) {
                hasUpper = true;
                rule2Text.setTextColor(disabledColor);
            }
            if( Character.isDigit(ch) ) {
                hasDigit = true;
                rule3Text.setTextColor(disabledColor);
            }
            // Only characters in this fixed set count as special, so a space or a symbol outside
            // the set does not satisfy rule 4.
            if(specialChars.contains(Character.toString(ch))) {
                hasSpecial = true;
                rule4Text.setTextColor(disabledColor);
            }
            // The length test does not depend on ch, so any password of 8 or more characters greys
            // rule 5 on the first iteration.
            if(password.length() >= MIN_PASSWORD_LENGTH) {
                hasValidLength = true;
                rule5Text.setTextColor(disabledColor);
            }
            // Returns as soon as all five flags are set. Example: for "abcdefgH1!", 'a' sets
            // lowercase and length (10 ≥ 8), 'H' at index 7 sets uppercase, '1' sets digit, and
            // '!' sets special, so the check returns true at index 9.
            if( hasDigit && hasUpper && hasLower && hasValidLength && hasSpecial ) {
                return true;
            }
        }
        // Reached when some rule is never met. Example: "Password1" has lowercase, uppercase, a
        // digit and length 9 but no special character, so it returns false with rule 4 still
        // black.
        return false;
    }

    /**
     * Stores the first field's text. The button can only be enabled when it equals the
     * confirmation text.
     */
    private void onSubmitPassword(View v) {
        viewModel.getUserData().setPassword(passwordInput.getText().toString());
        listener.onPasswordChanged();
    }

    /**
     * The enabled color is looked up from the Context on each call. The disabled state reuses the
     * cached disabledColor.
     */
    private void updateNextButton(Boolean passwordInputsValid) {
        nextButton.setEnabled(passwordInputsValid);
        nextButton.setBackgroundColor(passwordInputsValid ?
                requireContext().getColor(R.color.button_bg_covr_enabled) : disabledColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_password, container, false);
        viewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);

        TextInputLayout inputLayout1 = rootView.findViewById(R.id.tp_user_password1);
        TextInputLayout inputLayout2 = rootView.findViewById(R.id.tp_user_password2);
        passwordInput = inputLayout1.getEditText();
        confirmInput = inputLayout2.getEditText();
        disabledColor = rootView.getResources().getColor(R.color.button_bg_covr_disabled);

        rule1Text = rootView.findViewById(R.id.tv_rule_1);
        rule2Text = rootView.findViewById(R.id.tv_rule_2);
        rule3Text = rootView.findViewById(R.id.tv_rule_3);
        rule4Text = rootView.findViewById(R.id.tv_rule_4);
        rule5Text = rootView.findViewById(R.id.tv_rule_5);
        nextButton = rootView.findViewById(R.id.btn_password_next);

        // Sets the initial state for an empty password before any watcher runs: no rule shown as
        // met and Next disabled.
        rule1Text.setTextColor(Color.BLACK);
        rule2Text.setTextColor(Color.BLACK);
        rule3Text.setTextColor(Color.BLACK);
        rule4Text.setTextColor(Color.BLACK);
        rule5Text.setTextColor(Color.BLACK);
        nextButton.setEnabled(false);
        nextButton.setBackgroundColor(disabledColor);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputPassword = s.toString();
                // Both results are recomputed, because editing this field changes the rule checks
                // and can also change whether the two fields match.
                passwordValid = validatePassword(inputPassword);
                passwordsMatch = inputPassword.equals(confirmInput.getText().toString());
                updateNextButton(passwordsMatch && passwordValid);
            }
        });

        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputPassword = s.toString();
                // Only the match is recomputed, since the confirmation text does not affect the
                // rules. The last passwordValid from the first field's watcher is reused.
                passwordsMatch = inputPassword.equals(passwordInput.getText().toString());
                updateNextButton(passwordsMatch && passwordValid);
            }
        });

        nextButton.setOnClickListener(this::onSubmitPassword);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement PasswordListener.
        listener = (PasswordListener) context;
    }
}
