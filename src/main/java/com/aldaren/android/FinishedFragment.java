/*
 * Final screen of the user creation flow. It inflates a layout with a single next button, and
 * pressing that button hands control back to the hosting activity through OnFinishedListener.
 */
package com.aldaren.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.covrmgr.android.R;

public class FinishedFragment extends Fragment {

    private View rootView;
    private OnFinishedListener listener;
    private Button nextButton;

    private void onNextClicked(View view) {
        listener.onFinished();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFinishedListener, or this cast throws
        // ClassCastException during attach.
        listener = (OnFinishedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_creation_finished, container, false);
        nextButton = rootView.findViewById(R.id.btn_finished_next);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The click listener is bound in onStart, which runs after onCreateView has already
        // assigned nextButton.
        nextButton.setOnClickListener(this::onNextClicked);
    }

    public interface OnFinishedListener {
        void onFinished();
    }
}
