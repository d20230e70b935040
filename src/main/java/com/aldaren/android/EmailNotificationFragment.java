/*
 * Shows one screen whose Next button only forwards the click to the host activity through
 * NotificationListener. Nothing is validated or stored. The host must implement that interface,
 * because onAttach casts to it.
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

public class EmailNotificationFragment extends Fragment {

    public interface NotificationListener {
        void onNotificationNext();
    }

    private Button nextButton;
    private NotificationListener listener;
    private View rootView;

    private void onNextClicked(View v) {
        listener.onNotificationNext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_email_notification, container, false);
        nextButton = rootView.findViewById(R.id.btn_email_notification_next);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on nextButton having been found in onCreateView, which runs before onStart.
        nextButton.setOnClickListener(this::onNextClicked);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host lacks NotificationListener.
        listener = (NotificationListener) context;
    }
}
