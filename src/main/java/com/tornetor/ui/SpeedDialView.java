/*
 * Hosts a search box and a list for the speed dial screen, with every action handed to an injected
 * presenter. The constructor pulls the screen's Dagger component from the context and injects the
 * presenter. onFinishInflate wires the search box and looks up the list view. Attach and detach
 * give the view to the presenter and take it back. Every query, whether typed or submitted, goes
 * to presenter.search, and context menu clicks are forwarded unchanged.
 */
package com.tornetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.tornetor.R;
import com.tornetor.ui.helpers.DaggerService;
import com.tornetor.ui.helpers.HandlesContextMenuClicks;
import com.tornetor.ui.helpers.IsMasterView;

import javax.inject.Inject;

public class SpeedDialView extends RelativeLayout implements IsMasterView, HandlesContextMenuClicks {

    @Inject SpeedDialScreen.Presenter presenter;

    private SearchView searchBox;
    private ListView listView;

    public SpeedDialView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The cast assumes the context carries a SpeedDialScreen component. Injecting here sets
        // presenter before onFinishInflate installs listeners that call it.
        SpeedDialScreen.Component component =
                (SpeedDialScreen.Component) DaggerService.getDaggerComponent(context);
        component.inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        searchBox = (SearchView) findViewById(R.id.search);

        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                presenter.search(query);
                // Submitting also drops focus from the search box. Both callbacks return false,
                // which leaves the SearchView's default handling in place.
                searchBox.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                presenter.search(query);
                return false;
            }
        });

        listView = (ListView) findViewById(R.id.contact_list);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        presenter.takeView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view is dropped before super runs, so the presenter lets go of it while it is still
        // attached.
        presenter.dropView(this);
        super.onDetachedFromWindow();
    }

    ListView getListView() {
        return listView;
    }

    @Override
    public void updateSelection(Paths.MasterDetailPath path) {
        // Only requests a redraw; the path argument is not read.
        invalidate();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return presenter.onContextItemSelected(item);
    }
}
