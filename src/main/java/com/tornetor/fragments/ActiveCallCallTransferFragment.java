/*
 * Lets the user pick an enterprise user to transfer the active call to. The search box filters the
 * adapter's user list, and a row tap stores that user's normalized number in mSelected. Each
 * refresh re-queries the list and rebinds, so rows redraw their radio button against mSelected and
 * the transfer button is enabled only once something is chosen. Pressing the button hands
 * mSelected to the hosting ActiveCallActivity.
 */
package com.tornetor.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.activities.ActiveCallActivity;
import com.tornetor.data.Adapter;
import com.tornetor.data.CursorEntry;
import com.tornetor.data.Entry;
import com.tornetor.models.EnterpriseUser;
import com.tornetor.util.PhoneNumberUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActiveCallCallTransferFragment extends BaseActiveCallFragment {

    private SearchView mSearch;
    private ListView mList;
    private EnterpriseUserAdapter mAdapter;
    /**
     * Normalized number of the chosen user; the empty string means nothing is chosen.
     */
    private String mSelected = "";
    private View mTransferCallButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        mSearch = (SearchView) rootView.findViewById(R.id.search);
        mList = (ListView) rootView.findViewById(R.id.list);
        mAdapter = new EnterpriseUserAdapter(mList);
        mTransferCallButton = rootView.findViewById(R.id.transfer_button);
        mSearch.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });
        mSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit filters just as typing does; clearing the search focus is its only extra
                // effect.
                mAdapter.getFilter().filter(query);
                mSearch.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mAdapter.getFilter().filter(newText);
                return false;
            }
        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onClickItem(position);
                view.setSelected(true);
            }
        });

        mTransferCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCallTransfer();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscription exists only while resumed and is removed in onPause, so a finished
        // enterprise-user sync reloads the list while it is visible. The direct refresh below
        // covers data that changed while paused.
        on("SyncService.SYNC_ENTERPRISE_USERS_COMPLETE", new Events.Receiver() {
            @Override
            public void onReceive(JSONObject result) {
                refresh();
            }
        });
        refresh();
    }

    @Override
    public void onPause() {
        off("SyncService.SYNC_ENTERPRISE_USERS_COMPLETE");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAdapter.destroy();
        super.onDestroy();
    }

    public void onClickItem(int position) {
        // The item at the tapped position is read as a cursor row; the refresh that follows moves
        // the radio check to the new choice.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        EnterpriseUser user = new EnterpriseUser(cursor, userSettings.getEnterpriseId(), application);
        mSelected = PhoneNumberUtils.normalize(user.getNumber());
        refresh();
    }

    public void onClickCallTransfer() {
        ActiveCallActivity activity = (ActiveCallActivity) getActivity();
        activity.transferCall(mSelected);
    }

    public void refresh() {
        mAdapter.refresh();
        bindData();
    }

    @Override
    public void bindData() {
        // The null check covers calls made while no view exists. The button is enabled exactly
        // when mSelected is non-empty, and the shared call header is bound afterwards.
        if (mTransferCallButton != null) {
            if (mSelected.equals("")) {
                mTransferCallButton.setEnabled(false);
            } else {
                mTransferCallButton.setEnabled(true);
            }
        }
        super.bindData();
    }

    /**
     * Supplies enterprise-user rows for the list; the constraint must be non-null because it is
     * turned into a string for the query.
     */
    public class EnterpriseUserAdapter extends Adapter {
        public EnterpriseUserAdapter(ListView listView) {
            super(listView);
        }

        @Override
        public Cursor getCursor(CharSequence constraint) {
            return EnterpriseUser.getAll(getActivity(), constraint.toString());
        }

        @Override
        public ArrayList<Entry> getItems(Cursor cursor) {
            // Rows are wrapped one per cursor position from first to last. A null cursor gives an
            // empty list, and so does an empty one, because an empty cursor already reports
            // isAfterLast.
            ArrayList<Entry> items = new ArrayList<>();
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    items.add(new UserEntry(cursor));
                    cursor.moveToNext();
                }
            }
            return items;
        }
    }

    /**
     * Renders one enterprise user as a name plus a radio button.
     */
    public class UserEntry extends CursorEntry {
        public UserEntry(Cursor cursor) {
            super(cursor);
        }

        @Override
        public View getView(Cursor cursor, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so a row is inflated only when none is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_active_call_call_transfer_row, parent, false);
            }

            EnterpriseUser user = new EnterpriseUser(cursor, userSettings.getEnterpriseId(), application);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            RadioButton selected = (RadioButton) convertView.findViewById(R.id.selected);

            name.setText(user.getName());
            // Checked when the row's normalized number matches mSelected; users who share a
            // normalized number all show as checked.
            selected.setChecked(PhoneNumberUtils.normalize(user.getNumber()).equals(mSelected));

            return convertView;
        }
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_active_call_call_transfer;
    }
}
