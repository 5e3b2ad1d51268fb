/*
 * Lets the user add contacts to a group or remove them, using a searchable list of every contact
 * with a checkbox for membership. The group model comes from fetchModel. GroupContactsAdapter asks
 * that model for a contacts cursor filtered by the search text, and getItems turns the cursor into
 * header, help and contact rows. Tapping a contact row sends an add or remove request through the
 * model, and the contact's id stays in mActive until the request's callback runs, which greys the
 * name in the meantime. While the screen is resumed, it also rebuilds the list on each of three
 * sync-complete events.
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
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.data.Adapter;
import com.tornetor.data.CursorEntry;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.data.Entry;
import com.tornetor.models.Contact;
import com.tornetor.models.Group;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.net.ApiResponse;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditGroupContactsActivity extends BaseModelActivity<Group> {

	public static final String TAG = EditGroupContactsActivity.class
			.getSimpleName();

	private View mTopBackButton;
	private SearchView mSearch;
	private ListView mList;
	private GroupContactsAdapter mAdapter;
	/**
	 * Ids of contacts whose add or remove request has not yet returned. This set blocks repeat
	 * taps on those contacts and decides whether ContactEntry draws the name grey.
	 */
	private HashSet<String> mActive;

	/**
	 * Opens this screen for one group, passing the group id under the "id" extra.
	 */
	public static void start(Context context, String id) {
		Intent intent = new Intent(context, EditGroupContactsActivity.class);
		intent.putExtra("id", id);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActive = new HashSet<String>();
	}

	@Override
	protected void onDestroy() {
		// The adapter is released before the base class tears down the activity.
		mAdapter.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The three receivers registered here are removed in onPause, so sync events only cause a
		// refresh while the screen is in the foreground. This includes the SYNC_GROUPS_COMPLETE
		// event that this screen triggers itself after a successful add or remove.
		this.on("SyncService.SYNC_GROUPS_COMPLETE", new Events.Receiver() {
			@Override
			public void onReceive(JSONObject data) {
				EditGroupContactsActivity.this.refresh();
			}
		});
		this.on("SyncService.SYNC_CONTACTS_COMPLETE", new Events.Receiver() {
			@Override
			public void onReceive(JSONObject data) {
				EditGroupContactsActivity.this.refresh();
			}
		});
		this.on("SyncService.SYNC_LOCAL_CONTACTS_COMPLETE",
				new Events.Receiver() {
					@Override
					public void onReceive(JSONObject data) {
						EditGroupContactsActivity.this.refresh();
					}
				});
	}

	@Override
	protected void onPause() {
		// Unregisters by the same event names that onResume registered.
		this.off("SyncService.SYNC_LOCAL_CONTACTS_COMPLETE");
		this.off("SyncService.SYNC_CONTACTS_COMPLETE");
		this.off("SyncService.SYNC_GROUPS_COMPLETE");
		super.onPause();
	}

	@Override
	public int getLayout() {
		return R.layout.activity_group_edit_contacts;
	}

	@Override
	public void initialize() {
		mTopBackButton = this.findViewById(R.id.top_back_button);
		mSearch = (SearchView) this.findViewById(R.id.search);
		mList = (ListView) this.findViewById(R.id.list);

		// Attach listeners.
		mTopBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditGroupContactsActivity.this.onClickBack();
			}
		});
		mSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				// Submitting applies the same filter as typing and then clears focus from the
				// search box. Returning false leaves the SearchView's default handling in place.
				mAdapter.getFilter().filter(s);
				mSearch.clearFocus();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				mAdapter.getFilter().filter(s);
				return false;
			}
		});
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view,
					int position, long id) {
				// Only a row whose adapter item is a Cursor is handled; it is read into a Contact.
				// Any other item is ignored.
				if (mAdapter.getItem(position) instanceof Cursor) {
					Cursor item = (Cursor) mAdapter.getItem(position);
					EditGroupContactsActivity.this.onClickItem(new Contact(
							item, application));
				}
			}
		});

		// Refresh for the first time.
		mAdapter = new GroupContactsAdapter(mList);
		// The listeners above read mAdapter only when they fire, so creating it after attaching
		// them is fine. This first refresh fills the list.
		mAdapter.refresh();
	}

	@Override
	public Group fetchModel(String id) throws NoSuchRecordError {
		// Loads the group by id through the shared DatabaseHelper instance. A missing group
		// surfaces as NoSuchRecordError.
		return Group.get(this,
				com.tornetor.data.DatabaseHelper.getInstance(application), id);
	}

	/**
	 * Nothing is bound from the group itself, because the list is driven entirely by the adapter.
	 */
	@Override
	public void bindModel() {
	}

	@Override
	public void refresh() {
		// Runs the base refresh, then rebuilds the list so membership checkboxes and pending grey
		// names are redrawn.
		super.refresh();
		mAdapter.refresh();
	}

	/**
	 * Toggles one contact's membership: the contact's current flag chooses remove or add. Both
	 * callbacks clear the pending mark and refresh; on success they also show a toast and trigger
	 * SYNC_GROUPS_COMPLETE. Example: tapping non-member "Ann" puts her id in mActive and the list
	 * redraws her grey. On success a toast shows "Ann added" and the list refreshes.
	 */
	public void onClickItem(Contact contact) {
		final String id = contact.getId();
		final String name = contact.getNameOrNumber();

		// Only do something if this contact isn't pending.
		if (mActive.contains(id)) {
			// A second tap while the first request is pending does nothing, so at most one request
			// per contact is in flight from this screen.
			return;
		}
		mActive.add(id);

		// Determine if we are adding or removing.
		if (contact.getIsMemberOfGroup()) {
			mModel.removeContact(this, id, new retrofit.Callback() {
				@Override
				public void success(Object data, Response response) {
					mActive.remove(id);

					// On success, show a message and refresh.
					String message = name + " removed";
					Toast.makeText(EditGroupContactsActivity.this, message,
							Toast.LENGTH_SHORT).show();
					EditGroupContactsActivity.this.refresh();
					EditGroupContactsActivity.this.trigger(
							"SyncService.SYNC_GROUPS_COMPLETE", null);
				}
				@Override
				public void failure(RetrofitError error) {
					mActive.remove(id);
					EditGroupContactsActivity.this.refresh();
					// On failure the pending mark is still cleared, so the contact can be tapped
					// again. onApiError then reports the error.
					onApiError(new ApiResponse(error), true, userSettings);
				}
			});
		} else {
			mModel.addContact(this, id, new retrofit.Callback<JsonObject>() {
				@Override
				public void success(JsonObject data, Response response) {
					mActive.remove(id);

					// On success, show a message and refresh.
					String message = name + " added";
					Toast.makeText(EditGroupContactsActivity.this, message,
							Toast.LENGTH_SHORT).show();
					EditGroupContactsActivity.this.refresh();
					EditGroupContactsActivity.this.trigger(
							"SyncService.SYNC_GROUPS_COMPLETE", null);
				}
				@Override
				public void failure(RetrofitError error) {
					mActive.remove(id);
					EditGroupContactsActivity.this.refresh();
					onApiError(new ApiResponse(error), true, userSettings);
				}
			});
		}

		// Refresh.
		this.refresh();
	}

	public class GroupContactsAdapter extends com.tornetor.data.Adapter {

		/**
		 * Constructor.
		 */
		public GroupContactsAdapter(ListView parent) {
			super(parent);
		}

		/**
		 * Get the cursor for a filter.
		 */
		@Override
		public Cursor getCursor(CharSequence filter) {
			// Called with the current search text. The model returns the matching contacts, and
			// each row carries the is_member_of_group column that getItems reads.
			return mModel.getAllContacts(mContext, filter.toString());
		}

		/**
		 * Retrieves the adapter's individual list items from a cursor.
		 */
		@Override
		public ArrayList<com.tornetor.data.Entry> getItems(Cursor cursor) {
			// Builds the row list in two passes over the same cursor: the first pass counts
			// members for the header text, the second emits rows. A header is inserted whenever
			// membership differs from the previous row. So members and non-members form one
			// section each only when the cursor returns them grouped. Example: rows member,
			// member, non-member give "GROUP CONTACTS (2)", two contacts, "CONTACTS", then one
			// contact.
			ArrayList<com.tornetor.data.Entry> entries = new ArrayList<com.tornetor.data.Entry>();

			// Count the group contacts.
			int memberCount = 0;
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				// A member is a row whose is_member_of_group equals 1; any other value counts as a
				// non-member.
				if (cursor.getInt(cursor.getColumnIndex("is_member_of_group")) == 1) {
					memberCount++;
				}
				cursor.moveToNext();
			}

			// Give the user some help.
			if (memberCount == 0) {
				// With no members, including an empty cursor, the list starts with a plain header
				// and the help row. Their ids 0 and -1 cannot clash with the -1 member header
				// below, which only appears when a member row exists.
				entries.add(new HeaderEntry("GROUP CONTACTS", 0));
				entries.add(new HelpEntry(-1));
			}

			// Create an adapter entry for each contact.
			Boolean lastInGroup = null;
			// The cursor must be rewound because the counting pass left it after the last row.
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				boolean inGroup = (cursor.getInt(cursor
						.getColumnIndex("is_member_of_group")) == 1);

				// Add a header to changes.
				if (lastInGroup == null || lastInGroup != inGroup) {
					if (inGroup) {
						entries.add(new HeaderEntry("GROUP CONTACTS ("
								+ memberCount + ")", -1));
					} else {
						entries.add(new HeaderEntry("CONTACTS", -2));
					}
					lastInGroup = inGroup;
				}

				// Add the adapter entry.
				entries.add(new ContactEntry(cursor));
				cursor.moveToNext();
			}

			return entries;
		}

		/**
		 * Fixed help row with no backing object; only its id varies.
		 */
		public class HelpEntry extends com.tornetor.data.Entry {
			private long mId;

			public HelpEntry(long id) {
				mId = id;
			}

			@Override
			public long getId() {
				return mId;
			}

			@Override
			public Object getObject() {
				return null;
			}

			@Override
			public View getView(View view, ViewGroup parent) {
				// Rows of three layouts share the list's recycled views. A view is reused only if
				// its tag shows it was inflated for this row type, and otherwise a fresh one is
				// inflated and tagged.
				if ((view != null) && "help".equals(view.getTag())) {
					// Reuse.
				} else {
					LayoutInflater inflater = LayoutInflater
							.from(GroupContactsAdapter.this.mContext);
					view = inflater.inflate(
							R.layout.activity_group_edit_contacts_help, parent,
							false);
					view.setTag("help");
				}

				return view;
			}
		}

		public class HeaderEntry extends com.tornetor.data.Entry {
			private String mText;
			private long mId;

			public HeaderEntry(String headerText, long id) {
				mText = headerText;
				mId = id;
			}

			@Override
			public long getId() {
				return mId;
			}

			@Override
			public Object getObject() {
				// The header text serves as the row's object.
				return mText;
			}

			@Override
			public View getView(View view, ViewGroup parent) {
				if ((view != null) && "header".equals(view.getTag())) {
					// Reuse.
				} else {
					LayoutInflater inflater = LayoutInflater
							.from(GroupContactsAdapter.this.mContext);
					view = inflater
							.inflate(
									R.layout.activity_group_edit_contacts_header_row,
									parent, false);
					view.setTag("header");
				}

				// Bind information to the view.
				TextView header = (TextView) view.findViewById(R.id.text);
				header.setText(mText);

				return view;
			}
		}

		/**
		 * Draws one contact from the cursor handed to getView.
		 */
		public class ContactEntry extends CursorEntry {
			public ContactEntry(Cursor cursor) {
				super(cursor);
			}

			@Override
			public View getView(Cursor cursor, View view, ViewGroup parent) {
				if ((view != null) && "contact".equals(view.getTag())) {
					// Reuse.
				} else {
					LayoutInflater inflater = LayoutInflater
							.from(GroupContactsAdapter.this.mContext);
					view = inflater
							.inflate(
									R.layout.activity_group_edit_contacts_contact_row,
									parent, false);
					view.setTag("contact");
				}

				// Bind information to the view.
				Contact contact = new Contact(cursor,
						EditGroupContactsActivity.this.application);
				TextView name = (TextView) view.findViewById(R.id.contact_name);
				CheckBox checkbox = (CheckBox) view
						.findViewById(R.id.contact_is_member_of_group);
				// A pending contact, meaning its id is in mActive, is drawn in lighter gray until
				// its request returns.
				if (mActive.contains(contact.getId())) {
					name.setTextColor(EditGroupContactsActivity.this
							.getResources().getColor(R.color.lighter_gray));
				} else {
					name.setTextColor(EditGroupContactsActivity.this
							.getResources().getColor(R.color.darkest_gray));
				}
				name.setText(contact.getNameOrNumber());
				// The checkbox only mirrors the stored membership flag of the row.
				checkbox.setChecked(contact.getIsMemberOfGroup());

				return view;
			}
		}
	}
}
