/*
 * Shows a contact's number and groups and forwards clicks and options-menu calls to the injected
 * ContactScreen.Presenter. The constructor injects the presenter from the ContactScreen.Component
 * found for its Context, so the view must be inflated in a context that carries that component.
 * onFinishInflate looks up the child views and wires the message, call and groups-holder clicks.
 * Attaching and detaching hand the view to and from the presenter, which fills it through
 * setPhoneNumber and setGroups.
 */
package com.tornetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornetor.R;
import com.tornetor.ui.helpers.AddsToOptionsMenu;
import com.tornetor.ui.helpers.DaggerService;

import javax.inject.Inject;

public class ContactView extends RelativeLayout implements AddsToOptionsMenu {
  @Inject ContactScreen.Presenter presenter;

  private View messageButton;
  private View callButton;
  private TextView number;
  private TextView groups;
  private View groupsHolder;

  public ContactView(Context context, AttributeSet attrs) {
    super(context, attrs);
      ((ContactScreen.Component) DaggerService.getDaggerComponent(context)).inject(this);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    messageButton = findViewById(R.id.message_button);
    callButton = findViewById(R.id.call_button_container);
    number = (TextView) findViewById(R.id.contact_number);
    groups = (TextView) findViewById(R.id.contact_groups);
    groupsHolder = findViewById(R.id.contact_groups_holder);

    messageButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        presenter.onClickMessage();
      }
    });
    callButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        presenter.onClickCall();
      }
    });
    groupsHolder.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        presenter.onClickEditGroups();
      }
    });
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    presenter.takeView(this);
  }

  @Override protected void onDetachedFromWindow() {
    // dropView runs before the superclass detach, so the presenter lets go of this view first.
    presenter.dropView(this);
    super.onDetachedFromWindow();
  }

  /*
   * Setters used by the presenter
   */
  void setPhoneNumber(String val) {
    number.setText(val);
  }

  void setGroups(String val) {
    groups.setText(val);
  }

  @Override public Menu onCreateOptionsMenu(Menu menu) {
    return presenter.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    return presenter.onOptionsItemSelected(item);
  }

}
