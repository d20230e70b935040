/*
 * Shows the user's first name, last name, phone and birthday, taken from a UserViewModel shared
 * with the host activity, and writes the edited values back on submit. onCreateView fills the
 * fields and attaches a phone mask and a date picker to the birthday field. submitPersonalInfo
 * writes to the view model only when both name fields are non-empty, then tells the host activity
 * through PersonalInfoListener. The birthday is written and read as text in the AMERICAN format,
 * so display and parsing agree.
 */
package com.aldaren.android;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.covrmgr.android.R;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.TimeZone;

import com.vicmikhailau.maskededittext.MaskedFormatter;
import com.vicmikhailau.maskededittext.MaskedWatcher;

public class PersonalInfoFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private PersonalInfoListener listener;
    private UserViewModel viewModel;
    private Button submitButton;
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText phoneField;
	private EditText birthdayField;
	private MaterialDatePicker<Long> datePicker;
	/**
	 * Created in onCreateView; the same formatter drives the watcher and strips the mask on
	 * submit.
	 */
	private MaskedFormatter phoneMask;

	private void onBirthdayClick(View v) {
		showDatePicker();
	}

	/**
	 * Selection is milliseconds in UTC, so the calendar is read in UTC to keep the chosen day.
	 * Otherwise a negative offset could show the day before.
	 */
	private void updateBirthdayField(Long selection) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(selection);
		// Calendar.MONTH is zero-based, so March (2) becomes "03"; the field ends up like
		// "03/05/2000".
		String formattedMonth = String.format("%02d", c.get(Calendar.MONTH) + 1);
		String formattedDay = String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
		birthdayField.setText(formattedMonth + "/" + formattedDay + "/" + c.get(Calendar.YEAR));
	}

	/**
	 * Both name checks run before any early exit, so each empty field gets its own error message.
	 * Phone and birthday are not checked.
	 */
	private void submitPersonalInfo() {
		Boolean firstNameValid = true;
		Boolean lastNameValid = true;

		if (TextUtils.isEmpty(firstNameField.getText())) {
			firstNameField.setError("Required field");
			firstNameValid = false;
		}
		if (TextUtils.isEmpty(lastNameField.getText())) {
			lastNameField.setError("Required field");
			lastNameValid = false;
		}

		if (firstNameValid && lastNameValid) {
			viewModel.getUserData().setFirstName(firstNameField.getText().toString());
			viewModel.getUserData().setLastName(lastNameField.getText().toString());
			// Parses the same MM/DD/YYYY text that updateBirthdayField and onCreateView write.
			viewModel.getUserData().setBirthday(DateUtils.parseDate(birthdayField.getText().toString(), DateFormatType.AMERICAN));
			String phoneInput = phoneField.getText().toString();
			// The phone is stored as the mask's getUnMaskedString() result, not the raw text shown in the
			// field.
			String cleared = phoneMask.formatString(phoneInput).getUnMaskedString();
			viewModel.getUserData().setPhone(cleared);
			// Called only after every field is stored, so the listener sees the complete data.
			this.listener.onPersonalInfoSubmitted();
		}
    }

    public interface PersonalInfoListener {
		void onPersonalInfoSubmitted();
	}

	/**
	 * Builds a new picker on each call; the validator disables dates after today.
	 */
	public void showDatePicker() {
		CalendarConstraints.Builder constraintsBuilder =
				new CalendarConstraints.Builder()
						.setValidator(DateValidatorPointBackward.now());
		datePicker =
				MaterialDatePicker.Builder.datePicker()
						.setTitleText("Select date")
						.setCalendarConstraints(constraintsBuilder.build())
						.build();

		datePicker.addOnPositiveButtonClickListener(
				selection -> updateBirthdayField(selection));
		datePicker.show(getActivity().getSupportFragmentManager(),  "MATERIAL_DATE_PICKER");
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement PersonalInfoListener, or this cast throws
		// ClassCastException.
		this.listener = (PersonalInfoListener) context;
	}

    @Override
    public void onClick(View v) {
        // Only the submit button is registered with this listener, and this check limits
        // submission to it.
        if (v.getId() == R.id.btn_personal_info) {
            this.submitPersonalInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_personal_information, container, false);
        // Scoped to the activity, so other fragments of the same activity see the same user data.
        viewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);

        TextInputLayout firstNameLayout = rootView.findViewById(R.id.tv_first_name);
		TextInputLayout lastNameLayout = rootView.findViewById(R.id.tv_last_name);
		TextInputLayout phoneLayout = rootView.findViewById(R.id.tv_mobile_phone);
		TextInputLayout birthdayLayout = rootView.findViewById(R.id.date_birthday);
		submitButton = rootView.findViewById(R.id.btn_personal_info);

		firstNameField = firstNameLayout.getEditText();
		lastNameField = lastNameLayout.getEditText();
		phoneField = phoneLayout.getEditText();
		birthdayField = birthdayLayout.getEditText();

        submitButton.setOnClickListener(this);

		phoneMask = new MaskedFormatter("(###)###-####");
		// The watcher is added before the stored phone is set below, so the saved unmasked digits
		// are shown in masked form.
		phoneField.addTextChangedListener(new MaskedWatcher(phoneMask, phoneField));

		firstNameField.setText(viewModel.getUserData().getFirstName());
        lastNameField.setText(viewModel.getUserData().getLastName());
        phoneField.setText(viewModel.getUserData().getPhone());

		// Shows the stored birthday in the same format that submit parses back.
		birthdayField.setText(DateUtils.formatDate(viewModel.getUserData().getBirthday(), DateFormatType.AMERICAN));
		// The birthday is chosen through the date picker, not typed
		birthdayField.setInputType(InputType.TYPE_NULL);
		// Not focusable, so the first tap reaches the click listener and opens the picker.
		birthdayField.setFocusable(false);
		birthdayField.setOnClickListener(v -> onBirthdayClick(v));

        return rootView;
    }
}
