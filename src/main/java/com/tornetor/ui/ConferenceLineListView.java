/*
 * Hosts the conference line list as a RecyclerView with a separate empty-list view, and hands the
 * presenter control while it is attached. The presenter is injected from the screen's Dagger
 * component during construction. Views are looked up after inflation, and the view is given to the
 * presenter on attach and taken back on detach, so the presenter binds data only while the view is
 * on screen.
 */
package com.tornetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tornetor.R;
import com.tornetor.ui.helpers.DaggerService;
import com.tornetor.ui.helpers.IsMasterView;

import javax.inject.Inject;

/**
 * Displays the list of conference lines.
 */
public class ConferenceLineListView extends LinearLayout implements IsMasterView {

  @Inject ConferenceLineListScreen.Presenter presenter;

  private RecyclerView recyclerView;
  private RecyclerView.LayoutManager layoutManager;
  private View emptyListView;

  public ConferenceLineListView(Context context, AttributeSet attrs) {
    // Straight after super, the presenter is injected from the component found through the
    // context. That context must carry a ConferenceLineListScreen.Component, or the cast fails.
    super(context, attrs);
    ((ConferenceLineListScreen.Component) DaggerService.getDaggerComponent(context)).inject(this);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    // recyclerView and emptyListView are assigned only here, so setAdapter and
    // setEmptyListVisibility work only once inflation has finished.
    recyclerView = (RecyclerView) findViewById(R.id.list);
    layoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(layoutManager);
    emptyListView = findViewById(R.id.empty_list);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Handing over the view lets the presenter load and bind data.
    presenter.takeView(this);
  }

  @Override protected void onDetachedFromWindow() {
    // The view is dropped before super so the presenter stops using it while it is still attached.
    presenter.dropView(this);
    super.onDetachedFromWindow();
  }

  public void setAdapter(ConferenceLineListScreen.Presenter.ConferenceLineAdapter conferenceLineAdapter) {
    recyclerView.setAdapter(conferenceLineAdapter);
  }

  public void setEmptyListVisibility(int visible) {
    emptyListView.setVisibility(visible);
  }

  @Override public void updateSelection(Paths.MasterDetailPath path) {
    // The selected path is ignored; the view just redraws.
    invalidate();
  }
}
