/*
 * Shows every group as a checkable row that marks whether the current contact belongs to it,
 * followed by a final row that opens AddGroupActivity. Tapping a group adds or removes the contact
 * through an asynchronous call. While that call runs, the group id sits in mActive, which blocks
 * repeat taps and draws the row in a lighter grey. Both success and failure clear the id and
 * refresh the list. While the screen is resumed, three sync-complete events also refresh the list,
 * and onPause removes those listeners.
 */
package com.tornetor.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.data.Adapter;
import com.tornetor.data.CursorEntry;
import com.tornetor.data.Entry;
import com.tornetor.models.Contact;
import com.tornetor.models.Group;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.net.ApiResponse;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditContactGroupsActivity extends BaseModelActivity<Contact> {

    public static final String TAG = "EditContactGroupsActivity";
    private View mBackButton;

    private ListView mList;

    private ContactGroupsAdapter mAdapter;

    /**
     * Ids of groups whose add or remove request is still pending. Ids are put in by onClickItem
     * and taken out by its callbacks, and getView reads the set to grey the row.
     */
    private HashSet<String> mActive;

    public static void start(Context context, String contactId) {
        Intent i = new Intent(context, EditContactGroupsActivity.class);
        i.putExtra("id", contactId);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActive = new HashSet<String>();
    }

    @Override
    protected void onDestroy() {
        // The adapter is destroyed before super.onDestroy, while this activity's state is still
        // intact.
        mAdapter.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All three sync events lead to the same refresh. They are registered here and removed in
        // onPause, so they fire only while the screen is in the foreground.
        on("SyncService.SYNC_GROUPS_COMPLETE", new Events.Receiver() {
            @Override
            public void onReceive(JSONObject event) {
                refresh();
            }
        });
        on("SyncService.SYNC_CONTACTS_COMPLETE", new Events.Receiver() {
            @Override
            public void onReceive(JSONObject event) {
                refresh();
            }
        });
        on("SyncService.SYNC_LOCAL_CONTACTS_COMPLETE", new Events.Receiver() {
            @Override
            public void onReceive(JSONObject event) {
                refresh();
            }
        });
    }

    @Override
    protected void onPause() {
        off("SyncService.SYNC_LOCAL_CONTACTS_COMPLETE");
        off("SyncService.SYNC_CONTACTS_COMPLETE");
        off("SyncService.SYNC_GROUPS_COMPLETE");
        super.onPause();
    }

    @Override
    public void initialize() {
        mBackButton = this.findViewById(R.id.top_back_button);
        mList = (ListView) this.findViewById(R.id.list);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Rows backed by a Cursor are groups. Any other item, such as the trailing
                // add-group row, takes the add-group path.
                if (mAdapter.getItem(position) instanceof Cursor) {
                    Cursor cursor = (Cursor) mAdapter.getItem(position);
                    onClickItem(new Group(cursor, application));
                } else {
                    onClickAddGroup();
                }
            }
        });

        mAdapter = new ContactGroupsAdapter(mList);
        mAdapter.refresh();
    }

    @Override
    public Contact fetchModel(String modelId) throws NoSuchRecordError {
        return Contact.get(this, modelId);
    }

    public void onClickAddGroup() {
        AddGroupActivity.start(this);
    }

    public void onClickItem(final Group group) {
        final String groupId = group.getId();
        final String groupName = group.getName();
        // A second tap on a group whose request is still pending returns here without sending
        // another request.
        if (mActive.contains(groupId)) {
            return;
        } else {
            mActive.add(groupId);
        }
        // Current membership picks the call. If the contact is in group "Work", the tap removes it
        // and toasts "Work removed". Otherwise the tap adds it and toasts "Work added".
        if (group.getHasContact()) {
            group.removeContact(this, mModel.getId(), new Callback() {

                @Override
                public void success(Object o, Response response) {
                    // The pending mark is cleared before refresh(), so the redrawn row goes back
                    // to the normal darker colour.
                    mActive.remove(groupId);
                    Toast.makeText(
                            EditContactGroupsActivity.this,
                            groupName + " removed",
                            Toast.LENGTH_SHORT
                    ).show();
                    refresh();
                    // Announces the change so screens listening for contact sync, such as this
                    // one, reload.
                    trigger("SyncService.SYNC_CONTACTS_COMPLETE", null);
                }

                @Override
                public void failure(RetrofitError error) {
                    onApiError(new ApiResponse(error), true, userSettings);
                    mActive.remove(groupId);
                    refresh();
                }
            });
        } else {
            group.addContact(this, mModel.getId(), new Callback() {
                @Override
                public void success(Object o, Response response) {
                    mActive.remove(groupId);
                    Toast.makeText(
                            EditContactGroupsActivity.this,
                            groupName + " added",
                            Toast.LENGTH_SHORT
                    ).show();
                    refresh();
                    trigger("SyncService.SYNC_CONTACTS_COMPLETE", null);
                }

                @Override
                public void failure(RetrofitError error) {
                    mActive.remove(groupId);
                    refresh();
                    onApiError(new ApiResponse(error), true, userSettings);
                }
            });
        }

        // This runs right after the request starts, before any callback, so the tapped row is
        // redrawn in the lighter pending colour.
        refresh();
    }

    public void refresh(JSONObject event) {
        // If contact wasn't a local only contact just refresh and return
        if (!mModel.getId().startsWith("local-")) {
            refresh();
            return;
        }

        // Contact has been sync'd need to remap ids and re-render
        try {
            JSONObject extraInfo = new JSONObject(event.getString("extraInfo"));
            JSONObject localToTorneTorContactIdMap = extraInfo.getJSONObject("localToTorneTorContactIdMap");
            String newId = localToTorneTorContactIdMap.getString(mModel.getId());
            mModel = fetchModel(newId);
            Intent intent = new Intent(this, EditContactActivity.class);
            intent.putExtra("id", mModel.getId());
            this.setIntent(intent);
            bindModel();
        } catch (JSONException e) {
        } catch (NoSuchRecordError noSuchRecordError) {
        }
    }

    @Override
    public void refresh() {
        // Refreshes the base screen state first, then reloads the group rows from a new cursor.
        super.refresh();
        mAdapter.refresh();
    }

    @Override
    public void bindModel() { }

    @Override
    public int getLayout() {
        return R.layout.activity_contact_edit_groups;
    }

    public class ContactGroupsAdapter extends Adapter {

        public ContactGroupsAdapter(ListView view) {
            super(view);
        }

        @Override
        public Cursor getCursor(CharSequence charSequence) {
            // The filter text is ignored, and every group comes back with its membership for the
            // current contact.
            return mModel.getAllGroups(mContext);
        }

        @Override
        public ArrayList<Entry> getItems(Cursor result) {
            // Adds one GroupEntry per cursor row and then always adds the add-group row last. An
            // empty cursor therefore gives a list holding only that row.
            ArrayList<Entry> items = new ArrayList<Entry>();
            result.moveToFirst();
            while (!result.isAfterLast()) {
                items.add(new GroupEntry(result));
                result.moveToNext();
            }

            items.add(new AddGroupEntry());

            return items;
        }

        public class GroupEntry extends CursorEntry {

            public GroupEntry(Cursor cursor) {
                super(cursor);
            }

            @Override
            public View getView(Cursor cursor, View view, ViewGroup viewGroup) {
                // Group rows and the add-group row can hand each other recycled views, so a view
                // is reused only when its tag matches. Otherwise it is inflated again.
                if (view == null || !"group".equals(view.getTag())) {
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    view = inflater.inflate(
                            R.layout.activity_contact_edit_groups_group_row,
                            viewGroup,
                            false
                    );
                    view.setTag("group");
                }

                Group group = new Group(cursor, application);

                TextView nameView = (TextView) view.findViewById(R.id.group_name);
                CheckBox hasContactView = (CheckBox) view.findViewById(R.id.group_has_contact);

                // Pending groups are drawn lighter grey until their request finishes.
                if (mActive.contains(group.getId())) {
                    nameView.setTextColor(getResources().getColor(R.color.lighter_gray));
                } else {
                    nameView.setTextColor(getResources().getColor(R.color.darkest_gray));
                }

                nameView.setText(group.getName());
                hasContactView.setChecked(group.getHasContact());

                return view;
            }
        }

        public class AddGroupEntry extends Entry {

            @Override
            public View getView(View view, ViewGroup viewGroup) {
                if (view == null || !"add_group".equals(view.getTag())) {
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    view = inflater.inflate(
                            R.layout.activity_contact_edit_groups_add_group,
                            viewGroup,
                            false
                    );
                    view.setTag("add_group");
                }

                return view;
            }

            @Override
            public long getId() {
                // The add-group row is not backed by a record, so it reports id -1 and no object.
                return -1;
            }

            @Override
            public Object getObject() {
                return null;
            }
        }
    }
}
