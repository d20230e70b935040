/*
 * Shows a system update screen whose single next button tells the host activity, through
 * SystemUpdateListener, to move on.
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

public class SystemUpdateFragment extends Fragment {

    private View rootView;
    private SystemUpdateListener listener;
    private Button nextButton;

    private void onNextClick(View v) {
        listener.onSystemUpdateNext();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here rather than in onCreateView; nextButton was assigned in onCreateView, which
        // runs before onStart.
        nextButton.setOnClickListener(this::onNextClick);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SystemUpdateListener, or this cast throws
        // ClassCastException.
        this.listener = (SystemUpdateListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_system_update, container, false);
        nextButton = rootView.findViewById(R.id.btn_system_update_next);
        return rootView;
    }

    public interface SystemUpdateListener {
        void onSystemUpdateNext();
    }
}
