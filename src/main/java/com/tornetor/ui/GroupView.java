/*
 * A LinearLayout that shows one group's name, size, join text, join help and keyword, and passes
 * button clicks and options-menu events to an injected presenter. The presenter is injected in the
 * constructor, onFinishInflate finds the child views and wires the two buttons, and attach/detach
 * hand the view to the presenter with takeView and dropView. The package-private setters let the
 * presenter push text into the views, which works only after onFinishInflate has filled the
 * fields.
 */
package com.tornetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornetor.R;
import com.tornetor.ui.helpers.AddsToOptionsMenu;
import com.tornetor.ui.helpers.DaggerService;

import javax.inject.Inject;

public class GroupView extends LinearLayout implements AddsToOptionsMenu {
    @Inject
    GroupScreen.Presenter presenter;

    private TextView nameView;
    private TextView sizeView;
    private TextView textToJoinView;
    private TextView textToJoinHelpView;
    private TextView keywordView;
    private View messageButton;
    private View editContactsButton;

    /**
     * Injection runs in the constructor, so presenter is already set when onFinishInflate installs
     * the click listeners that call it.
     */
    public GroupView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        ((GroupScreen.Component)DaggerService.<GroupScreen.Component>getDaggerComponent(context)).inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each lookup needs a child with that id in the inflated layout; a missing id leaves the
        // field null and a later setter or setOnClickListener throws NullPointerException.
        nameView = (TextView)findViewById(R.id.group_name);
        sizeView = (TextView)findViewById(R.id.group_size);
        textToJoinView = (TextView)findViewById(R.id.group_text_to_join);
        textToJoinHelpView = (TextView)findViewById(R.id.group_text_to_join_help);
        keywordView = (TextView)findViewById(R.id.group_keyword);
        messageButton = findViewById(R.id.message_group_button);
        editContactsButton = findViewById(R.id.edit_group_contacts_button);

        messageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onClickMessage();
            }
        });
        editContactsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onClickEditContacts();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The presenter holds this view only between attach and detach, so its calls to the
        // setters below happen while the view is in a window.
        presenter.takeView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view is released before the base detach runs, pairing each takeView in
        // onAttachedToWindow with one dropView.
        presenter.dropView(this);
        super.onDetachedFromWindow();
    }

    void setName(String name) {
        nameView.setText(name);
    }

    void setSize(String size) {
        sizeView.setText(size);
    }

    void setTextToJoinView(String textToJoinView) {
        this.textToJoinView.setText(textToJoinView);
    }

    /**
     * Takes a CharSequence rather than a String, so styled text can be shown as-is.
     */
    void setTextToJoinHelp(CharSequence textToJoinHelp) {
        this.textToJoinHelpView.setText(textToJoinHelp);
    }

    void setKeyword(String keyword) {
        this.keywordView.setText(keyword);
    }

    @Override
    public Menu onCreateOptionsMenu(Menu menu) {
        // Both menu callbacks return whatever the presenter returns, so menu contents and item
        // handling are set entirely by the presenter.
        return presenter.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return presenter.onOptionsItemSelected(item);
    }
}
