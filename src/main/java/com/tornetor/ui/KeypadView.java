/*
 * Hosts the keypad UI: its constructor gets the presenter from the screen's component,
 * onFinishInflate looks up the child views and sends every tap to the presenter, and setter
 * methods show what the presenter pushes back, namely the number, the contact name, the web/cell
 * label, the registration state and key tones. The ToneGenerator exists only while the view is
 * attached: it is created in onAttachedToWindow before takeView and released in
 * onDetachedFromWindow after dropView. Permission results that reach this view are passed straight
 * to the presenter.
 */
package com.tornetor.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornetor.R;
import com.tornetor.telephony.SipAccountHandler;
import com.tornetor.ui.helpers.DaggerService;
import com.tornetor.ui.helpers.HandlesPermissionsResults;
import com.tornetor.ui.helpers.IsMasterView;
import com.tornetor.widgets.Keypad;

import java.util.HashMap;

import javax.inject.Inject;

/**
 * View for entering phone numbers.
 */
public class KeypadView extends RelativeLayout implements IsMasterView, HandlesPermissionsResults {
    /**
     * Set by KeypadScreen.Component.inject in the constructor, before inflation wires the
     * listeners that call it.
     */
    @Inject KeypadScreen.Presenter presenter;

    /**
     * Created on attach and released on detach, so playTone works only while the view is attached.
     */
    private ToneGenerator toneGenerator;

    private Keypad keypad;
    private TextView numberView;
    private TextView nameView;
    private View numberHolder;
    private View callButton;
    private View backspaceButton;
    private ImageView registrationImage;
    private ProgressBar registrationLoading;
    private TextView registrationText;

    private View cellCallToggle;
    private TextView cellCallToggleText;

    private HashMap<String, Integer> tones;

    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context's Dagger component must be a KeypadScreen.Component, or this cast throws
        // ClassCastException.
        KeypadScreen.Component component = (KeypadScreen.Component) DaggerService.getDaggerComponent(context);
        component.inject(this);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        numberView = (TextView) findViewById(R.id.number);
        nameView = (TextView) findViewById(R.id.name);
        numberHolder = findViewById(R.id.number_holder);

        cellCallToggleText = (TextView) findViewById(R.id.cell_call_toggle_text);
        cellCallToggle = findViewById(R.id.cell_call_toggle);

        keypad = (Keypad) findViewById(R.id.keypad);
        callButton = findViewById(R.id.call);
        backspaceButton = findViewById(R.id.backspace);

        registrationImage = (ImageView) findViewById(R.id.registration_icon);
        registrationLoading = (ProgressBar) findViewById(R.id.registration_loading);
        registrationText = (TextView) findViewById(R.id.registration_text);

        tones = new HashMap<>();
        tones.put("1", ToneGenerator.TONE_DTMF_1);
        tones.put("2", ToneGenerator.TONE_DTMF_2);
        tones.put("3", ToneGenerator.TONE_DTMF_3);
        tones.put("4", ToneGenerator.TONE_DTMF_4);
        tones.put("5", ToneGenerator.TONE_DTMF_5);
        tones.put("6", ToneGenerator.TONE_DTMF_6);
        tones.put("7", ToneGenerator.TONE_DTMF_7);
        tones.put("8", ToneGenerator.TONE_DTMF_8);
        tones.put("9", ToneGenerator.TONE_DTMF_9);
        tones.put("0", ToneGenerator.TONE_DTMF_0);
        tones.put("*", ToneGenerator.TONE_DTMF_S);
        tones.put("#", ToneGenerator.TONE_DTMF_P);

        // Each control does no work of its own; it only calls the matching presenter method.
        keypad.setListener(new Keypad.Listener() {
            @Override
            public void onClick(String n) {
                presenter.onClickKeypad(n);
            }
        });
        backspaceButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                presenter.onClickBackspace();
            }
        });
        backspaceButton.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View view) {
                return presenter.onLongClickBackspace();
            }
        });
        callButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                presenter.onClickCall();
            }
        });
        cellCallToggle.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                presenter.onClickCellCallToggle();
            }
        });
        numberHolder.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                presenter.onClickNumber();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created before takeView, because the presenter can call playTone as soon as it holds the
        // view; the volume is 50 on ToneGenerator's 0 to 100 scale.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 50);
        presenter.takeView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view is dropped first, so the presenter lets go of it before the tone generator is
        // released.
        presenter.dropView(this);
        if (toneGenerator != null) {
            toneGenerator.release();
        }

        super.onDetachedFromWindow();
    }

    void setSignalStrength(SipAccountHandler.RegistrationState state) {
        // RETRYING shows the spinner and text but leaves the image resource unchanged; any other
        // state leaves all three views as they are.
        switch (state) {
            case REGISTERED:
                registrationImage.setVisibility(VISIBLE);
                registrationImage.setImageResource(R.drawable.call_quality_hd);
                registrationText.setVisibility(GONE);
                registrationLoading.setVisibility(GONE);
                break;
            case FAILED:
                registrationImage.setVisibility(VISIBLE);
                registrationImage.setImageResource(R.drawable.call_quality_no_sip);
                registrationText.setVisibility(GONE);
                registrationLoading.setVisibility(GONE);
                break;
            case RETRYING:
                registrationImage.setVisibility(GONE);
                registrationLoading.setVisibility(VISIBLE);
                registrationText.setVisibility(VISIBLE);
                break;
            default:
                // Do nothing for other cases.
                break;
        }
    }

    void setNumber(String number) {
        numberView.setText(number);
    }

    void setName(String name) {
        nameView.setText(name);
    }

    void setCellCallToggleText(String option) {
        cellCallToggleText.setText(option);
    }

    void playTone(Integer number) {
        // Plays the given DTMF tone for 250 milliseconds.
        toneGenerator.startTone(number, 250);
    }

    @Override
    public void updateSelection(Paths.MasterDetailPath path) {
        // Only redraws; the path argument is not read.
        invalidate();
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissionString, int[] grantResults) {
        // Passes the result through unchanged; the presenter returns false for request codes other
        // than its own.
        return presenter.onRequestPermissionsResult(requestCode, permissionString, grantResults);
    }
}
