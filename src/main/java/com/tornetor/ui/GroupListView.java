/*
 * Hosts the group list: a RecyclerView with a linear layout plus an empty-list view, both looked
 * up once inflation finishes. The constructor injects the presenter from the component found on
 * its context. Attaching to the window hands the view to that presenter and detaching takes it
 * back, and every menu call is forwarded to the presenter.
 */
package com.tornetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tornetor.R;
import com.tornetor.ui.helpers.AddsToOptionsMenu;
import com.tornetor.ui.helpers.DaggerService;
import com.tornetor.ui.helpers.HandlesContextMenuClicks;
import com.tornetor.ui.helpers.IsMasterView;

import javax.inject.Inject;

public class GroupListView extends RelativeLayout implements IsMasterView, HandlesContextMenuClicks, AddsToOptionsMenu {
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private View emptyListView;

    @Inject GroupListScreen.Presenter presenter;

    public GroupListView(Context context, AttributeSet attrs) {
      // The context must carry a GroupListScreen.Component or the cast fails. Injection happens in
      // the constructor, so presenter is already set by the time onAttachedToWindow runs.
      super(context, attrs);
      ((GroupListScreen.Component) DaggerService.getDaggerComponent(context)).inject(this);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only after inflation, which is why they are looked up here and not
        // in the constructor.
        recyclerView = (RecyclerView) findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        emptyListView = findViewById(R.id.empty_list);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The presenter reaches this view only between takeView and dropView, and by now
        // onFinishInflate has set both child views.
        presenter.takeView(this);
    }

    @Override protected void onDetachedFromWindow() {
        // The view is dropped before the superclass detaches, while it is still fully valid.
        presenter.dropView(this);
        super.onDetachedFromWindow();
    }

    public void setAdapter(GroupListScreen.Presenter.GroupAdapter groupAdapter) {
        recyclerView.setAdapter(groupAdapter);
    }

    public void setEmptyListVisibility(int visibility) {
        emptyListView.setVisibility(visibility);
    }

    @Override public void updateSelection(Paths.MasterDetailPath selected) {
        // A selection change only redraws; the list data stays as it is.
        invalidate();
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        return presenter.onContextItemSelected(item);
    }

    @Override public Menu onCreateOptionsMenu(Menu menu) {
        return presenter.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return presenter.onOptionsItemSelected(item);
    }
}
