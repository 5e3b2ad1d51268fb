/*
 * Keypad screen of an active call. Each key press is sent to the hosting ActiveCallActivity as
 * digits. The keypad listener is removed while the proximity sensor reports near and restored when
 * far, alongside the base class's hang-up handling.
 */
package com.tornetor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornetor.R;
import com.tornetor.activities.ActiveCallActivity;
import com.tornetor.widgets.Keypad;

public class ActiveCallKeypadFragment extends BaseActiveCallFragment {

    private Keypad mKeypad;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        mKeypad = (Keypad) rootView.findViewById(R.id.keypad);
        enableButtons();
        return rootView;
    }

    private void enableButtons() {
        mKeypad.setListener(new Keypad.Listener() {
            @Override
            public void onClick(String c) {
                ActiveCallActivity activity = (ActiveCallActivity) getActivity();
                activity.sendDigits(c);
            }
        });
    }

    private void disableButtons() {
        // With no listener set, key presses made while the sensor reports near send nothing.
        mKeypad.setListener(null);
    }

    @Override
    public void proximityNear() {
        // The super call also detaches the hang-up button.
        super.proximityNear();
        disableButtons();
    }

    @Override
    public void proximityFar() {
        super.proximityFar();
        enableButtons();
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_active_call_keypad;
    }
}
