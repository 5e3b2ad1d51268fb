/*
 * Hosts the inbox list on screen and passes user input to the presenter. The constructor looks up
 * the screen's component from the context and injects the presenter, so the field is set before
 * inflation finishes. onFinishInflate then wires the RecyclerView with a vertical linear layout,
 * the empty-state view and the compose button. Attaching to the window hands this view to the
 * presenter and detaching takes it back. The presenter calls setAdapter and showEmptyList, and
 * selection changes and context-menu picks are forwarded to it.
 */
package com.tornetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tornetor.R;
import com.tornetor.ui.helpers.DaggerService;
import com.tornetor.ui.helpers.HandlesContextMenuClicks;
import com.tornetor.ui.helpers.IsMasterView;

import javax.inject.Inject;

// Container for the inbox.  Provides a RecyclerView, which draws thread rows
// for the threads in the current user's inbox.
public class InboxView extends RelativeLayout implements IsMasterView, HandlesContextMenuClicks {
    @Inject
    InboxScreen.Presenter presenter;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private View emptyList;
    private View compose;

    public InboxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        InboxScreen.Component component =
                ((InboxScreen.Component) DaggerService.getDaggerComponent(context));
        // Injection happens in the constructor, before onFinishInflate, so the compose listener
        // and the attach handler can use the presenter.
        component.inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Create the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        emptyList = findViewById(R.id.empty_list);
        compose = findViewById(R.id.compose_button);
        compose.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.onClickCompose();
                    }
                });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The view is handed over after the base attach. The presenter may then call setAdapter
        // and showEmptyList, which need onFinishInflate to have run.
        presenter.takeView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The presenter releases the view before the base detach, which reverses the attach order.
        presenter.dropView(this);
        super.onDetachedFromWindow();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    void showEmptyList(boolean showEmpty) {
        emptyList.setVisibility(showEmpty ? VISIBLE : GONE);
    }

    @Override
    public void updateSelection(Paths.MasterDetailPath newDetailPath) {
        // A ThreadScreen detail marks its thread as selected. Any other detail clears the
        // selection with null, so no row keeps the highlight.
        if (newDetailPath instanceof ThreadScreen) {
            presenter.setCurrentThreadId(((ThreadScreen) newDetailPath).getThreadId());
        } else {
            presenter.setCurrentThreadId(null);
        }
        invalidate();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item handling is fully delegated; the presenter decides which thread the item applies
        // to.
        return presenter.onContextItemSelected(item);
    }
}
