/*
 * Hosts the contact list layout and connects its search box and list to
 * ContactListScreen.Presenter. The presenter is injected in the constructor from the screen
 * component reached through the context, and the child views are looked up once inflation
 * finishes. The view attaches to the presenter when it joins the window and detaches when it
 * leaves. Menu, context-menu and permission callbacks go straight to the presenter.
 */
package com.tornetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.tornetor.R;
import com.tornetor.ui.helpers.AddsToOptionsMenu;
import com.tornetor.ui.helpers.DaggerService;
import com.tornetor.ui.helpers.HandlesContextMenuClicks;
import com.tornetor.ui.helpers.HandlesPermissionsResults;
import com.tornetor.ui.helpers.IsMasterView;

import javax.inject.Inject;

public class ContactListView extends RelativeLayout
        implements IsMasterView, HandlesContextMenuClicks, AddsToOptionsMenu,
            HandlesPermissionsResults {

    private ListView listView;
    private SearchView searchBox;
    @Inject ContactListScreen.Presenter presenter;

    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must carry a ContactListScreen.Component. Injection happens here, so
        // presenter is set before onFinishInflate wires up the search box.
        ContactListScreen.Component component =
                (ContactListScreen.Component) DaggerService.getDaggerComponent(context);
        component.inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        searchBox = (SearchView) findViewById(R.id.search);
        // Both submitted and changed text go to presenter.search, so the list filters as the user
        // types. Returning false keeps SearchView's default handling.
        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                presenter.search(query);
                // Submitting also takes focus away from the box.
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
        // The presenter only binds data while it holds a view, and binding needs the list found in
        // onFinishInflate.
        presenter.takeView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view is dropped before the superclass detaches it, so the presenter stops using it
        // first.
        presenter.dropView(this);
        super.onDetachedFromWindow();
    }

    ListView getListView() {
        return listView;
    }

    @Override
    public void updateSelection(Paths.MasterDetailPath selectedPath) {
        // A selection change only redraws the view; the list data is not rebound.
        invalidate();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return presenter.onContextItemSelected(item);
    }

    @Override
    public Menu onCreateOptionsMenu(Menu menu) {
        return presenter.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return presenter.onOptionsItemSelected(item);
    }

    @Override
    public boolean onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        return presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
