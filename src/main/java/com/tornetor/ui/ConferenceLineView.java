/*
 * Shows one conference line's name, number and PIN, and sends every button press to the screen's
 * presenter. The presenter is injected through the context's Dagger component in the constructor.
 * Views are found and listeners attached once inflation finishes. The presenter gets the view on
 * attach and releases it on detach. While attached, the presenter calls the setters to fill the
 * text fields. Long-pressing the details area copies the invite text instead of calling anything.
 */
package com.tornetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornetor.R;
import com.tornetor.ui.helpers.DaggerService;

import javax.inject.Inject;

/**
 * Displays information about a single conference line.
 */
public class ConferenceLineView extends LinearLayout {

  @Inject ConferenceLineScreen.Presenter presenter;

  private TextView nameView;
  private TextView numberView;
  private TextView pinView;
  private View call;
  private View inviteButton;
  private View inviteWithEmailButton;
  private View inviteWithMessageButton;
  private View detailsView;

  public ConferenceLineView(Context context, AttributeSet attrs) {
    // Straight after super, the presenter is injected from the context's component, which must be
    // a ConferenceLineScreen.Component.
    super(context, attrs);
    ((ConferenceLineScreen.Component) DaggerService.getDaggerComponent(context)).inject(this);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    // Every one of these lookups must find its view in the inflated layout, since listeners are
    // set on them without null checks.
    nameView = (TextView) findViewById(R.id.name);
    numberView = (TextView) findViewById(R.id.number);
    pinView = (TextView) findViewById(R.id.pin);
    call = findViewById(R.id.call_button);
    inviteButton = findViewById(R.id.invite_button);
    inviteWithEmailButton = findViewById(R.id.email);
    inviteWithMessageButton = findViewById(R.id.message);
    detailsView = findViewById(R.id.name_tag);

    // Each button only forwards to the matching presenter method; all the work is done by the
    // presenter.
    inviteButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        presenter.onClickInvite();
      }
    });
    inviteWithMessageButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        presenter.onClickInviteWithMessage();
      }
    });
    inviteWithEmailButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        presenter.onClickInviteWithEmail();
      }
    });
    call.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        presenter.onClickCall();
      }
    });
    detailsView.setOnLongClickListener(new OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        presenter.onClickCopyDetails();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
      }
    });
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Attaching hands over the view so the presenter's onLoad can bind data or navigate back.
    presenter.takeView(this);
  }

  @Override protected void onDetachedFromWindow() {
    // The view is released before super so the presenter stops updating it while it is still
    // attached.
    presenter.dropView(this);
    super.onDetachedFromWindow();
  }

  /**
   * Called from the presenter's bindData while the view is attached.
   */
  void setName(String name) {
    nameView.setText(name);
  }

  void setNumber(String number) {
    numberView.setText(number);
  }

  void setPin(String pin) {
    pinView.setText(pin);
  }
}
