/*
 * Shows the user's contacts as a sectioned, searchable list and lets the user message, call,
 * favorite, block, delete, add and import them. ContactListScreen builds a component from the user
 * component and ContactListModule, and that component injects ContactListView, which hands itself
 * to the nested Presenter. On load the Presenter subscribes to contact-sync events, asks once for
 * the contacts permission, triggers a contact fetch and binds a new ContactsAdapter, which reads a
 * contacts cursor and inserts section headers between groups. Long-clicking a row records the
 * contact that the context menu then acts on. Ids with a request in flight are kept in a shared
 * set so their rows are drawn greyed until a callback clears them.
 */
package com.tornetor.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.activities.AddContactActivity;
import com.tornetor.data.CursorEntry;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.data.Entry;
import com.tornetor.data.IndexedAdapter;
import com.tornetor.models.Contact;
import com.tornetor.models.Favorites;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.ui.helpers.AddsToOptionsMenu;
import com.tornetor.ui.helpers.HandlesContextMenuClicks;
import com.tornetor.ui.helpers.HandlesPermissionsResults;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;
import com.tornetor.util.AndroidUtils;

import dagger.Provides;

import flow.Flow;

import java.util.ArrayList;
import java.util.HashSet;

import javax.inject.Inject;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Layout(R.layout.screen_contact_list)
public class ContactListScreen extends Paths.ContactPath
        implements ScreenComponentFactory<TorneTorUserComponent> {

    /**
     * Preference key recording that the first contacts-permission prompt was shown, so onLoad asks
     * at most once even if the user denied it.
     */
    public static final String HAS_REQUESTED_CONTACTS_PERMISSION =
            "ContactListPresenter.HasRequestedContactsPermission";
    /**
     * Also used as the preference group name and as the logging tag inside Presenter.
     */
    private static final String TAG = "ContactListPresenter";

    public ContactListScreen() {
        super("-1");
    }

    @Override
    public String getTitle() {
        // The title comes from the application-wide context, so it needs no view or activity.
        Context context = Application.getContext();
        return context.getString(R.string.contact_list_title);
    }

    /**
     * Injection graph for this screen: it takes its shared services from TorneTorUserComponent and
     * adds ContactListModule, and its only injection target is ContactListView.
     */
    @dagger.Component(dependencies = {TorneTorUserComponent.class}, modules = {ContactListModule.class})
    public interface Component {
        void inject(ContactListView contactListView);
    }

    @Override
    public Object createComponent(TorneTorUserComponent torneTorUserComponent) {
        // Each component gets its own new ContactListModule. The user component must supply the
        // Application, Logger, UserSettings and TorneTorApiService that the module asks for.
        return DaggerContactListScreen_Component.builder()
                .torneTorUserComponent(torneTorUserComponent)
                .contactListModule(new ContactListModule())
                .build();
    }

    @dagger.Module
    public class ContactListModule {
        public static final String TAG = "InboxModule";

        /**
         * The DatabaseHelper comes from DatabaseHelper.getInstance for the application, so it is
         * not an injected dependency of this method.
         */
        @Provides
        Presenter providePresenter(Application application,
                                   Logger logger,
                                   UserSettings userSettings,
                                   TorneTorApiService torneTorApiService) {
            return new Presenter(
                    application,
                    logger,
                    userSettings,
                    torneTorApiService,
                    DatabaseHelper.getInstance(application));
        }
    }

    /**
     * Presenter for ContactListView: it owns the current adapter, remembers the contact whose
     * context menu is open, and tracks ids with pending server requests in active. It answers the
     * context-menu, options-menu and permission callbacks that the view forwards to it.
     */
    static class Presenter extends BasePresenter<ContactListView>
            implements HandlesContextMenuClicks, AddsToOptionsMenu,
                View.OnCreateContextMenuListener, HandlesPermissionsResults {

        private Application application;
        private Logger logger;
        private DatabaseHelper databaseHelper;
        private UserSettings userSettings;
        private TorneTorApiService torneTorApiService;
        /**
         * Set by a row's long-click listener just before Android builds the context menu. Both
         * onCreateContextMenu and onContextItemSelected read it, so it must be set before either
         * one runs.
         */
        private Contact contactForContextMenu;
        /**
         * Replaced on every bindData call with a view present, and the previous instance is
         * destroyed first.
         */
        private ContactsAdapter contactListAdapter;
        /**
         * Ids of contacts with a favorite, unfavorite, block or unblock request in flight. Each id
         * is added before its request is sent and removed on both the success and the failure
         * path. Rows whose id is in this set are drawn in a lighter colour.
         */
        private HashSet<String> active = new HashSet<>();
        /**
         * 103 is the request code that onLoad passes with its prompt; a grant under 102 runs a
         * contact import in onRequestPermissionsResult.
         */
        static final int PERMISSION_REQUEST_FOR_IMPORT = 102;
        static final int PERMISSION_REQUEST_INITIAL = 103;

        @Inject
        Presenter(Application application,
                  Logger logger,
                  UserSettings userSettings,
                  TorneTorApiService torneTorApiService,
                  DatabaseHelper databaseHelper) {
            this.application = application;
            this.logger = logger;
            this.userSettings = userSettings;
            this.torneTorApiService = torneTorApiService;
            this.databaseHelper = databaseHelper;
            active = new HashSet<>();
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        protected void onLoad(Bundle savedInstanceState) {
            super.onLoad(savedInstanceState);
            // Receivers are registered before the fetch below is triggered, so that fetch's
            // completion event has a receiver. onSave removes them.
            startListening();

            // Check if we have permission to read contacts.  If we do not have permission, prompt for it.
            // Prompt for permission only if we haven't already asked.
            boolean hasContactsPermission = AndroidUtils.hasPermission(Manifest.permission.READ_CONTACTS);
            boolean hasAlreadyRequestedPermission = AndroidUtils.getBoolFromPermanentPrefs(
                    application, TAG, HAS_REQUESTED_CONTACTS_PERMISSION);

            // The flag is saved right after asking, whatever the user answers, so a denial is not
            // followed by another prompt on later loads. The answer comes back to
            // onRequestPermissionsResult with PERMISSION_REQUEST_INITIAL.
            if (!hasAlreadyRequestedPermission && !hasContactsPermission) {
                getNavActivity().requestPermissions(
                        new String[] {Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_INITIAL);
                AndroidUtils.saveToPermanentPrefs(application, TAG, HAS_REQUESTED_CONTACTS_PERMISSION, true);
            }

            // The contact fetch is requested on every load, whether or not the permission is held.
            // Local contacts are fetched only after the permission is granted.
            Events.trigger("SyncService.FETCH_CONTACTS", null);
            // Binds at once from what the database already holds, and the sync-complete receivers
            // rebind later.
            bindData();
        }

        @Override
        protected void onSave(Bundle outState) {
            // Pairs with startListening in onLoad, and both use this presenter as the caller key
            // for Events.
            stopListening();
            super.onSave(outState);
        }

        @Override
        void bindData() {
            // Does nothing while no view is attached, so the list is only rebuilt on a later call
            // that finds a view, such as the one in onLoad.
            if (getView() != null) {
                if (this.contactListAdapter != null) {
                    // The old adapter is destroyed before a new one is made for the same ListView,
                    // so only one adapter is live for the list at a time.
                    this.contactListAdapter.destroy();
                }
                this.contactListAdapter = new ContactsAdapter(getView().getListView());
                this.contactListAdapter.refresh();
            }
        }

        /**
         * When you click on a contact context menu item
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // Relies on the long-click listener having stored the contact whose menu was opened.
            Contact contact = this.contactForContextMenu;
            switch (item.getItemId()) {
                case R.id.menu_message:
                    onClickMessage(contact);
                    break;
                case R.id.menu_call:
                    // Calls the stored number directly; unlike messaging and favoriting, no
                    // local-to-server conversion comes first.
                    NavActivity.call(getNavActivity(), contact.getNumber());
                    break;
                case R.id.menu_favorite:
                    onClickFavorite(contact);
                    break;
                case R.id.menu_unfavorite:
                    onClickUnfavorite(contact);
                    break;
                case R.id.menu_block:
                    onClickBlock(contact);
                    break;
                case R.id.menu_unblock:
                    onClickUnblock(contact);
                    break;
                case R.id.menu_delete:
                    onClickDelete(contact);
                    break;
                default:
                    // Returning false leaves unknown items to other handlers.
                    return false;
            }
            return true;
        }

        /**
         * When you bring up the options menu (three vertical dots)
         */
        @Override
        public Menu onCreateOptionsMenu(Menu menu) {
            // Add shows as an icon when there is room; Import has order 1, so it comes after Add.
            menu.add(0, R.id.menu_add, 0, application.getString(R.string.contacts_add))
                    .setIcon(R.drawable.ic_person_add_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, R.id.menu_import, 1, application.getString(R.string.contacts_import));
            return menu;
        }

        /**
         * When you click an option menu item
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_add:
                    onClickAdd();
                    return true;
                case R.id.menu_import:
                    onClickImport();
                    return true;
            }

            return false;
        }

        private void onClickMessage(final Contact contact) {
            // Ids starting with local- go through convertLocalToReal first, and the compose screen
            // then opens with the id the server returns. For example, a returned id 42 gives the
            // recipient "contact:42".
            if (contact.getId().startsWith("local-")) {
                try {
                    Contact.convertLocalToReal(
                            application,
                            contact.getId(),
                            new Callback<JsonObject>() {
                                @Override
                                public void success(JsonObject jsonObject, Response response) {
                                    Flow.get(getView())
                                            .set(new ComposeScreen(
                                                    "", "contact:" + jsonObject.get("id").getAsString()
                                            ));
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    showApiError(error);
                                }
                            },
                            torneTorApiService);
                } catch (NoSuchRecordError noSuchRecordError) {
                    // A missing local record is logged and shown as a generic error, and the
                    // composer is not opened.
                    logger.handleException(TAG, noSuchRecordError);
                    showError(
                            application.getString(R.string.generic_error),
                            noSuchRecordError.getMessage(),
                            userSettings);
                }
            } else {
                Flow.get(getView()).set(new ComposeScreen(
                        "", "contact:" + contact.getId()));
            }
        }

        private void onClickFavorite(final Contact contact) {
            // The original id is marked as pending. favoriteCallback clears that same id even when
            // the favorite is sent under the converted server id.
            active.add(contact.getId());
            final Callback<JsonArray> favoriteCallback = new Callback<JsonArray>() {
                @Override
                public void success(JsonArray jsonArray, Response response) {
                    active.remove(contact.getId());
                    // Rebinding redraws the row without its pending colour.
                    bindData();
                }

                @Override
                public void failure(RetrofitError error) {
                    active.remove(contact.getId());
                    showApiError(error);
                }
            };

            // A local contact is converted first and the favorite is set on the id the server
            // returns. Each failure point removes the id from active: a conversion error, a
            // missing record or a favorite error.
            if (contact.isLocal()) {
                try {
                    Contact.convertLocalToReal(
                            application,
                            contact.getId(),
                            new Callback<JsonObject>() {
                                @Override
                                public void success(JsonObject jsonObject, Response response) {
                                    Favorites.favoriteTorneTorContact(application, jsonObject.get("id").getAsString(),
                                            favoriteCallback, torneTorApiService);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    active.remove(contact.getId());
                                    showApiError(error);
                                }
                            },
                            torneTorApiService);
                } catch (NoSuchRecordError noSuchRecordError) {
                    active.remove(contact.getId());
                    logger.handleException(TAG, noSuchRecordError);
                    showError(
                            application.getString(R.string.generic_error),
                            noSuchRecordError.getMessage(),
                            userSettings);
                }
            }
            else {
                Favorites.favoriteTorneTorContact(application, contact.getId(),
                        favoriteCallback, torneTorApiService);
            }
        }

        private void onClickUnfavorite(final Contact contact) {
            active.add(contact.getId());
            Favorites.unfavorite(
                    application,
                    contact.getId(),
                    new Callback<JsonArray>() {
                        @Override
                        public void success(JsonArray jsonArray, Response response) {
                            active.remove(contact.getId());
                            bindData();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            active.remove(contact.getId());
                            showApiError(error);
                            bindData();
                        }
                    },
                    torneTorApiService
            );
            // Rebinding right after sending the request redraws the row in the pending colour. The
            // callbacks rebind again when the reply arrives, whether it succeeds or fails.
            bindData();
        }

        private void onClickBlock(final Contact contact) {
            active.add(contact.getId());
            // Blocking is stored as the screened flag and saved. Rows and the context menu read
            // getIsScreened, so the next rebind shows the red blocked style.
            contact.setIsScreened(true)
                    .save(application, new Callback<JsonObject>() {
                        @Override
                        public void success(JsonObject jsonObject, Response response) {
                            active.remove(contact.getId());
                            bindData();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            showApiError(error);
                            active.remove(contact.getId());
                            bindData();
                        }
                    });
            // This immediate rebind shows the pending colour, and the callbacks rebind again when
            // the save finishes.
            bindData();
        }

        private void onClickUnblock(final Contact contact) {
            active.add(contact.getId());
            // Mirrors onClickBlock with the screened flag cleared.
            contact.setIsScreened(false)
                    .save(application, new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject, Response response) {
                    active.remove(contact.getId());
                    bindData();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    showApiError(error);
                    active.remove(contact.getId());
                    bindData();
                    }
            });
            // This immediate rebind shows the pending colour, and the callbacks rebind again when
            // the save finishes.
            bindData();
        }

        void onClickDelete(Contact contact) {
            showPersistentDialog(new DeleteContactDialog(contact, torneTorApiService, userSettings, Presenter.this));
        }

        private void onClickAdd() {
            AddContactActivity.start(getNavActivity());
        }

        private void onClickImport() {
            showPersistentDialog(new ImportDialog(torneTorApiService, databaseHelper));
        }

        void search(String query) {
            // Queries arrive from the view's search box on every text change. The adapter's filter
            // passes them on, and getCursor switches to the filtered query for non-empty text.
            if (getView() != null) {
                contactListAdapter.getFilter().filter(query);
            }
        }

        /**
         * Rebinds the list whenever a contact sync completes.
         */
        private void startListening() {
            // Sync events go through bindDataOnUiThread because the adapter and list must be
            // touched on the main thread. The presenter registers as the caller, so the detail
            // pane's receivers and the import's do not replace these.
            Events.on(this, "SyncService.SYNC_CONTACTS_COMPLETE",
                    new Events.Receiver() {
                        @Override
                        public void onReceive(JSONObject bundle) {
                            bindDataOnUiThread();
                        }
                    });

            Events.on(this, "SyncService.SYNC_LOCAL_CONTACTS_COMPLETE",
                    new Events.Receiver() {
                        @Override
                        public void onReceive(JSONObject bundle) {
                            bindDataOnUiThread();
                        }
                    });
        }

        private void stopListening() {
            // Removes exactly the two receivers that startListening registered under this
            // presenter.
            Events.off(this, "SyncService.SYNC_LOCAL_CONTACTS_COMPLETE");
            Events.off(this, "SyncService.SYNC_CONTACTS_COMPLETE");
        }

        /**
         * When you long-click on a contact and the context menu pops up
         */
        @Override
        public void onCreateContextMenu(
                ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            // The row's long-click listener has already run and set contactForContextMenu.
            Contact contact = this.contactForContextMenu;

            inflateMenu(R.menu.activity_contacts_row_actions, contextMenu);
            // Exactly one item of each pair stays visible, block or unblock and favorite or
            // unfavorite. The choice comes from the contact's screened flag and from the favorites
            // table.
            if (contact.getIsScreened()) {
                contextMenu.findItem(R.id.menu_block).setVisible(false);
            } else {
                contextMenu.findItem(R.id.menu_unblock).setVisible(false);
            }
            if (Favorites.isFavorite(contact.getId(), databaseHelper)) {
                contextMenu.findItem(R.id.menu_favorite).setVisible(false);
            } else {
                contextMenu.findItem(R.id.menu_unfavorite).setVisible(false);
            }
        }

        /**
         * The contacts list adapter
         */
        public class ContactsAdapter extends IndexedAdapter {

            /**
             * bindData makes a new adapter for the list each time and calls refresh on it.
             */
            public ContactsAdapter(ListView listView) {
                super(listView);
            }

            @Override
            public String getSection(Entry entry) {
                // Headers return their own heading and contact rows read the cursor's section
                // column. The Favorites section is shown under a one-character symbol instead of
                // its name, other sections are returned as they are, and any other entry type
                // gives an empty string.
                String section = "";
                if (entry instanceof HeaderEntry) {
                    section = ((HeaderEntry) entry).mHeading;
                } else if (entry instanceof ContactEntry) {
                    Cursor cursor = (Cursor) entry.getObject();
                    section = cursor.getString(cursor.getColumnIndex("section"));
                }
                if (section.equals("Favorites")) {
                    return "\u2605";
                }
                return section;
            }

            @Override
            public Cursor getCursor(CharSequence filter) {
                // An empty filter loads every contact; any other text uses the filtered query.
                if (filter.length() > 0)
                    return Contact.getAll(filter.toString(), databaseHelper);
                else
                    return Contact.getAll(databaseHelper);
            }

            @Override
            public ArrayList<Entry> getItems(Cursor cursor) {
                // Walks the cursor once and inserts a HeaderEntry whenever the section column
                // changes, so the query must return rows grouped by section. No headers are added
                // while a search filter is active. For example, with no filter and sections A, A,
                // B the list becomes header A (id 0), two contacts, header B (id -3), then one
                // contact.
                ArrayList<Entry> items = new ArrayList<>();
                if (cursor != null) {
                    String currentSection = "";
                    // A null cursor gives an empty list. For an empty cursor isAfterLast is
                    // already true, so the loop never runs.
                    cursor.moveToFirst();
                    while (cursor.isAfterLast() == false) {
                        String section =
                                cursor.getString(cursor.getColumnIndex("section"));
                        if (!currentSection.equals(section)) {
                            currentSection = section;
                            if (mFilter.length() == 0) {
                                items.add(new HeaderEntry(section, -items.size()));
                            }
                        }
                        items.add(new ContactEntry(cursor));
                        cursor.moveToNext();
                    }
                }
                return items;
            }

            private class ContactEntry extends CursorEntry {

                public ContactEntry(Cursor cursor) {
                    super(cursor);
                }

                @Override
                public View getView(Cursor cursor, View convertView, ViewGroup parent) {
                    final View row;
                    // A view is reused only if it is tagged as a contact row, because header rows
                    // use a different layout.
                    if (convertView == null || !"contact".equals(convertView.getTag())) {
                        row = LayoutInflater.from(mContext)
                                .inflate(R.layout.activity_contacts_row, parent, false);
                        row.setTag("contact");
                    } else {
                        row = convertView;
                    }

                    // A new Contact is built from the cursor on every bind, and the click handlers
                    // below capture it.
                    final Contact contact = new Contact(cursor, application);

                    TextView nameView = (TextView) row.findViewById(R.id.name);
                    nameView.setText(contact.getNameOrNumber());
                    // Screened contacts get the blocked icon and red text, while others have the
                    // icon cleared and use dark grey.
                    if (contact.getIsScreened()) {
                        nameView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                application.getResources().getDrawable(R.drawable.ic_blocked), null);
                        nameView.setTextColor(
                                application.getResources().getColor(R.color.red)
                        );
                    } else {
                        nameView.setCompoundDrawables(null, null, null, null);
                        nameView.setTextColor(application.getResources().getColor(R.color.darkest_gray));
                    }
                    // Checked last so that the pending colour overrides both the screened and the
                    // normal colour.
                    if (active.contains(contact.getId())) {
                        nameView.setTextColor(application.getResources().getColor(R.color.lighter_gray));
                    }

                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a row opens the contact's detail screen through the row's
                            // Flow.
                            Flow.get(row).set(new ContactScreen(contact.getId()));
                        }
                    });
                    row.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            Presenter.this.contactForContextMenu = contact;
                            // Returning false lets the long click go on, so Android still opens
                            // the context menu registered below, which then reads the stored
                            // contact.
                            return false;
                        }
                    });
                    row.setOnCreateContextMenuListener(Presenter.this);

                    return row;
                }
            }

            /**
             * Section heading row, whose id is set by getItems to the negated item count at its
             * position.
             */
            private class HeaderEntry extends Entry {

                private String mHeading;
                private long mId;
                /**
                 * Caches the inflated heading, so getView ignores convertView and returns the same
                 * view every time.
                 */
                private View mView;

                public HeaderEntry(String heading, long id) {
                    mHeading = heading;
                    mId = id;
                }

                @Override
                public long getId() {
                    return mId;
                }

                @Override
                public Object getObject() {
                    return mHeading;
                }

                @Override
                public View getView(View convertView, ViewGroup parent) {
                    if (mView == null) {
                        mView = LayoutInflater.from(mContext)
                                .inflate(R.layout.activity_contacts_heading, parent, false);
                        ((TextView) mView.findViewById(R.id.heading))
                                .setText(mHeading.toUpperCase());
                    }
                    return mView;
                }
            }
        }

        @Override
        public boolean onRequestPermissionsResult(
                int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case PERMISSION_REQUEST_FOR_IMPORT:
                    // An empty result array means the request was interrupted and is treated like
                    // a denial, so the import runs only on an explicit grant.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        Contact.importContacts(application, torneTorApiService, databaseHelper);
                    // Both known codes are reported as handled, even when the permission was
                    // denied.
                    return true;
                case PERMISSION_REQUEST_INITIAL:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        Events.trigger("SyncService.FETCH_LOCAL_CONTACTS", null);
                    return true;
                default:
                    return false;
            }
        }
    }
}
