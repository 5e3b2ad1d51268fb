/*
 * A conversation view that shows messages in a RecyclerView with a linear layout manager, above a
 * text box, a send button and an attach button. An injected ThreadScreen presenter handles every
 * user action. The presenter is injected in the constructor, receives the view on attach and
 * releases it on detach, and supplies the message adapter through setAdapter. Context menu,
 * options menu, activity result and permission result callbacks are each passed straight to the
 * presenter. Its return value tells the caller whether the event was handled.
 */
package com.tornetor.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tornetor.R;
import com.tornetor.ui.helpers.AddsToOptionsMenu;
import com.tornetor.ui.helpers.DaggerService;
import com.tornetor.ui.helpers.HandlesActivityResults;
import com.tornetor.ui.helpers.HandlesContextMenuClicks;
import com.tornetor.ui.helpers.HandlesPermissionsResults;

import javax.inject.Inject;

public class ThreadView extends RelativeLayout implements HandlesContextMenuClicks,
        AddsToOptionsMenu, HandlesActivityResults, HandlesPermissionsResults {

    @Inject ThreadScreen.Presenter presenter;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private EditText message;
    private View sendButton;
    private View attachmentButton;

    public ThreadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must hold a ThreadScreen component. Injecting here means presenter exists
        // before onFinishInflate installs the click listeners that call it.
        ThreadScreen.Component component =
                (ThreadScreen.Component) DaggerService.getDaggerComponent(context);
        component.inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        recyclerView = (RecyclerView) findViewById(R.id.messages_list);

        // The layout manager is kept in a field so setAdapter can scroll it later.
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        message = (EditText) findViewById(R.id.message_edit_text);
        sendButton = findViewById(R.id.send_button);
        attachmentButton = findViewById(R.id.attach_button);

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the view itself, so the presenter can read and reset the text through
                // getMessageText and setMessageText.
                presenter.onClickSend(ThreadView.this);
            }
        });

        attachmentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view sends no data with this call; attachment handling is left to the
                // presenter.
                presenter.onClickAttachment();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        presenter.takeView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view is released before super runs, so the presenter stops using it while it is
        // still attached.
        presenter.dropView(this);
        super.onDetachedFromWindow();
    }

    public void setAdapter(ThreadScreen.Presenter.ThreadAdapter adapter) {
        recyclerView.setAdapter(adapter);
        // Jumps to the last item so the newest message is in view. For example, an adapter with 12
        // items scrolls to position 11.
        layoutManager.scrollToPosition(adapter.getItemCount() - 1);
    }

    public void setMessageText(String text) {
        message.setText(text);
    }

    public String getMessageText() {
        // Converts the editable content to a String at call time, so later typing does not change
        // the returned value.
        return message.getText().toString();
    }

    // HandlesContextMenuClicks

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return presenter.onContextItemSelected(item);
    }

    // AddsToOptionsMenu

    @Override
    public Menu onCreateOptionsMenu(Menu menu) {
        // Returns whatever Menu the presenter hands back.
        return presenter.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return presenter.onOptionsItemSelected(item);
    }

    // HandlesActivityResults

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return presenter.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        return presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
