/*
 * Shows the signed-in user's conversation threads as a list and handles the actions a user takes
 * on them. InboxScreen is the navigation path: it builds a dependency component whose module gives
 * a Presenter to InboxView. When the presenter loads, it subscribes to sync events, asks the sync
 * service to fetch the inbox, reads threads from the local database into a new InboxAdapter, and
 * may show update or upgrade dialogs. A tap on a row opens that thread. A long press records the
 * thread id in the presenter and opens a context menu, and the item chosen there is applied to
 * that thread, with a rebind after each successful server change.
 */
package com.tornetor.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.AppInfo;
import com.tornetor.models.Contact;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;
import com.tornetor.models.user.UserSubscription;
import com.tornetor.ui.helpers.HandlesContextMenuClicks;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;
import com.tornetor.util.Format;

import dagger.Provides;

import flow.Flow;

import java.util.ArrayList;

import javax.inject.Inject;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

// Displays a user's thread inbox
@Layout(R.layout.screen_inbox)
public class InboxScreen extends Paths.ThreadPath
        implements ScreenComponentFactory<TorneTorUserComponent> {

    public InboxScreen() {
        super("-1");
    }

    @Override
    public String getTitle() {
        // Reads the title through the application-wide context, so the call does not depend on an
        // attached view.
        return Application.getContext().getString(R.string.inbox_title);
    }

    @Override
    public Object createComponent(TorneTorUserComponent parentComponent) {
        // Each call builds a new component from the user-level parent component and a fresh
        // module. The module's provides method has no scope annotation, so each injection asks it
        // for a new presenter. InboxView later finds this component through DaggerService and
        // injects itself with it.
        return DaggerInboxScreen_Component.builder()
                .torneTorUserComponent(parentComponent)
                .inboxModule(new InboxModule())
                .build();
    }

    @dagger.Module
    public class InboxModule {
        public static final String TAG = "InboxModule";

        /**
         * The database helper is not a parameter here; it is taken from DatabaseHelper.getInstance
         * with the injected application. The other arguments are reordered to match the Presenter
         * constructor.
         */
        @Provides
        Presenter providePresenter(
                Application application,
                Logger logger,
                UserSettings userSettings,
                AppInfo appInfo,
                UserProfile userProfile,
                UserSubscription userSubscription) {
            return new Presenter(
                    application,
                    logger,
                    appInfo,
                    userProfile,
                    userSettings,
                    userSubscription,
                    DatabaseHelper.getInstance(application));
        }
    }

    // Injects the presenter into InboxView
    @dagger.Component(
            dependencies = {TorneTorUserComponent.class},
            modules = InboxModule.class)
    public interface Component {
        // The only injection target. InboxView calls it from its constructor to get its presenter
        // field set.
        void inject(InboxView view);
    }

    // Configures the view by binding thread list data to the inbox view.
    public static class Presenter extends BasePresenter<InboxView> implements HandlesContextMenuClicks {
        /**
         * Replaced on every bindData call that has an attached view, and null before the first
         * such call, which is why setCurrentThreadId checks it before notifying.
         */
        private InboxAdapter inboxAdapter;
        /**
         * This is the same list object the current adapter holds, so its size matches the number
         * of rows the adapter shows.
         */
        private ArrayList<ThreadEntry> threadList;
        private Application application;
        private Logger logger;
        private AppInfo appInfo;
        private UserProfile userProfile;
        private UserSettings userSettings;
        private UserSubscription userSubscription;
        private DatabaseHelper databaseHelper;

        private static final String TAG = "InboxPresenter";

        /**
         * Set by a row's long-click listener just before its context menu opens, and read by
         * onContextItemSelected, because the menu item alone does not say which row it came from.
         */
        private String threadIdForContextMenu;
        /**
         * Id of the thread open in the detail pane, or null. A row whose id equals it shows the
         * selection marker in dual-pane layouts.
         */
        private String lastThreadSelected;

        /**
         * Only stores its arguments. No loading, listening or database reads happen until onLoad.
         */
        @Inject
        public Presenter(
                Application application,
                Logger logger,
                AppInfo appInfo,
                UserProfile userProfile,
                UserSettings userSettings,
                UserSubscription userSubscription,
                DatabaseHelper databaseHelper) {
            this.application = application;
            this.logger = logger;
            this.appInfo = appInfo;
            this.userProfile = userProfile;
            this.userSettings = userSettings;
            this.userSubscription = userSubscription;
            this.databaseHelper = databaseHelper;
        }

        @Override
        protected void onLoad(Bundle savedInstanceState) {
            // The order of the steps below matters. The sync listener is registered before the
            // inbox fetch is requested, so a sync result from that request can reach the receiver.
            // The cached threads are then bound from the database straight away.
            super.onLoad(savedInstanceState);

            // Listening for events
            startListening();

            // Ask the sync service to fetch the inbox
            Events.trigger("SyncService.FETCH_INBOX", null);

            // Binding to the data adapter
            bindData();

            // Check if there's an app update
            appInfo.refresh(
                    new Callback<JsonObject>() {
                        @Override
                        public void success(JsonObject appMetaData, Response response) {
                            // Success and failure lead to the same check, so a failed refresh does
                            // not stop the prompt. On failure the check uses whatever
                            // appInfo.getBuildNumber returns at that point.
                            showUpdatePrompt();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            showUpdatePrompt();
                        }
                    });

            // Check if the user should be prompted to upgrade
            upgradePromptCheck();
        }

        @Override
        protected void onSave(Bundle savedInstanceState) {
            // Stop listening for events
            stopListening();

            // Listening stops before the base save runs. This pairs with startListening in onLoad,
            // which registers the receiver again on the next load.
            super.onSave(savedInstanceState);
        }

        // Fetch the list of thread for an account from local db and apply to view
        @Override
        void bindData() {
            // Does nothing when no view is attached. Otherwise it reloads the whole inbox from the
            // database, so even a single delete rebuilds every row. Zero threads leads to
            // showEmptyList(true).
            if (this.getView() != null) {
                threadList =
                        ThreadEntry.fromCursor(
                                com.tornetor.models.Thread.getInbox(databaseHelper));
                // A new adapter is built around the freshly read list each time; the old adapter
                // is not updated.
                inboxAdapter = new InboxAdapter(threadList);
                this.getView().showEmptyList(threadList.isEmpty());
                this.getView().setAdapter(inboxAdapter);
            }
        }

        // View updates
        // ------------------------------------------------------------------------------------
        void setCurrentThreadId(String threadId) {
            lastThreadSelected = threadId;
            // Refresh the adapter
            if (inboxAdapter != null) {
                // Every row is marked changed because both the previously selected row and the new
                // one have to redraw. With 12 threads, this notifies positions 0 to 11.
                inboxAdapter.notifyItemRangeChanged(0, threadList.size());
            }
        }

        // Upgrade Dialog
        // ------------------------------------------------------------------------------------
        // Once messages have loaded, check if user needs triggering of upgrade prompt.
        // This is done using the local preference "UPGRADE_PROMPT_SHOWN" to make sure
        // that the prompt is only shown once until usage drops below 80% again.
        private void upgradePromptCheck() {
            // Uses the same "inbox" preferences file that the sync receiver writes LOADED_MESSAGES
            // to. That key ends with the user id, while UPGRADE_PROMPT_SHOWN has no user suffix.
            SharedPreferences preferences =
                    application.getSharedPreferences("inbox", Context.MODE_PRIVATE);
            // Only show if messages are loaded.
            if (preferences.getBoolean(
                    "LOADED_MESSAGES" + userProfile.getUserId(), false)) {
                // Prompt user if they are getting close to billing entitlements (80%)
                // but haven't been shown this prompt yet.
                if ((userSettings.isOverMinutesPercent(80)
                                || userSettings.isOverMessagesPercent(80))
                        && !preferences.getBoolean("UPGRADE_PROMPT_SHOWN", false)) {

                    // Example: with minutes at 85% and the flag false, this dialog shows and the
                    // flag is set. On the next load at 85%, neither branch runs. Once minutes and
                    // messages are both under 80%, the else branch clears the flag, so a later
                    // rise past 80% prompts again.
                    showPersistentDialog(
                            new UpgradeDialog(
                                    application.getString(R.string.upgrade_80_percent_text),
                                    application.getString(R.string.upgrade_80_percent_title),
                                    userSubscription,
                                    this));

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("UPGRADE_PROMPT_SHOWN", true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so the next check in this process already sees the flag.
                    editor.apply();
                } else if ((!userSettings.isOverMinutesPercent(80)
                                && !userSettings.isOverMessagesPercent(80))
                        && preferences.getBoolean("UPGRADE_PROMPT_SHOWN", false)) {
                    // Clear shown value
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("UPGRADE_PROMPT_SHOWN", false);
                    editor.apply();
                }
            }
        }
        // ------------------------------------------------------------------------------------
        // End Upgrade Dialog

        // Update Dialog
        // ------------------------------------------------------------------------------------
        // An app update prompt may be shown if all of the following are true:
        // * Refresh completes either successfully or unsuccessfully.
        // * The current build number is less than the latest build as reported by AppInfo.
        // * The current build is not equal to the build number last user chose to "Ignore".
        // * We haven't reminded the user in the past 24 hours.
        private void showUpdatePrompt() {
            PackageInfo packageInfo;
            try {
                // The installed versionCode is the value the server build number is compared
                // against.
                packageInfo =
                        application
                                .getPackageManager()
                                .getPackageInfo(application.getPackageName(), 0);

                SharedPreferences preferences =
                        application.getSharedPreferences("update", Context.MODE_PRIVATE);
                // Without a stored decline the value is 0, so any positive server build differs
                // from it.
                int declinedBuild =
                        preferences.contains("do_not_ask")
                                ? preferences.getInt("do_not_ask", 0)
                                : 0;
                // A millisecond timestamp. A missing key reads as 0, which is always more than 24
                // hours in the past.
                long remindLaterAt =
                        preferences.contains("ask_after")
                                ? preferences.getLong("ask_after", 0)
                                : 0;

                // Show the prompt if we never showed one before or it's been > 24 hours.
                if (appInfo.getBuildNumber() > packageInfo.versionCode
                        && declinedBuild != appInfo.getBuildNumber()
                        && (remindLaterAt + DateUtils.DAY_IN_MILLIS)
                                < System.currentTimeMillis()) {

                    // Example: server build 120, installed versionCode 118, declined build 119,
                    // last reminder 30 hours ago. Since 120 > 118, 120 != 119 and 30 hours is more
                    // than 24, the dialog appears. If the stored decline were 120, it would not.
                    showPersistentDialog(new UpdateAppDialog(appInfo));
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the app's own package cannot be found, this is logged at info level and no
                // dialog is shown.
                logger.logI(TAG, e.toString());
            }
        }
        // ------------------------------------------------------------------------------------
        // End Update Dialog

        // Click Handlers
        // ------------------------------------------------------------------------------------
        void onClickCompose() {
            // Navigation goes through the Flow found from the current view and moves to a new
            // ComposeScreen built with two empty strings.
            Flow.get(this.getView()).set(new ComposeScreen("", ""));
        }

        private void onClickDelete(com.tornetor.models.Thread thread) {

            // The list is rebound only after the server confirms the delete. On failure the thread
            // stays in the list and the API error is shown.
            thread.delete(
                    application,
                    new Callback<JsonObject>() {
                        @Override
                        public void success(JsonObject result, Response response) {
                            // Re-bind to refresh
                            bindData();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            showApiError(error);
                        }
                    });
        }

        private void onClickUnblock(com.tornetor.models.Thread thread) {
            try {
                // Only the first contact is changed; the context menu offers unblock only when the
                // thread has exactly one contact. If the contact has no local record, the error is
                // logged and nothing is saved.
                Contact contact =
                        thread.getContacts().get(0)
                                .toFullContact(application, databaseHelper);
                contact.setIsScreened(false);
                contact.save(
                        application,
                        new Callback<JsonObject>() {
                            @Override
                            public void success(JsonObject result, Response response) {
                                bindData();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                showApiError(error);
                            }
                        });

            } catch (NoSuchRecordError e) {
                logger.logE(TAG, e.toString());
            }
        }

        private void onClickBlock(com.tornetor.models.Thread thread) {
            try {
                Contact contact =
                        thread.getContacts().get(0)
                                .toFullContact(application, databaseHelper);
                // Same as onClickUnblock but sets the screened flag to true. The list rebinds only
                // after a successful save.
                contact.setIsScreened(true);
                contact.save(
                        application,
                        new Callback<JsonObject>() {
                            @Override
                            public void success(JsonObject result, Response response) {
                                bindData();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                showApiError(error);
                            }
                        });
            } catch (NoSuchRecordError e) {
                logger.logE(TAG, e.toString());
            }
        }
        // ------------------------------------------------------------------------------------
        // End Click Handlers

        // Events Handlers
        // ------------------------------------------------------------------------------------
        // Start listening for model events transmitted by the SyncService
        private void startListening() {
            // The receiver marks this user's messages as loaded, which lets upgradePromptCheck act
            // on later loads. It then rebinds through bindDataOnUiThread instead of calling
            // bindData directly.
            Events.on(
                    application,
                    "SyncService.SYNC_INBOX_ACTIVITY",
                    new Events.Receiver() {
                        @Override
                        public void onReceive(JSONObject jsonData) {
                            // Messages have loaded, so later loads may prompt to upgrade.
                            application.getSharedPreferences("inbox", Context.MODE_PRIVATE).edit()
                                    .putBoolean("LOADED_MESSAGES" + userProfile.getUserId(), true).apply();
                            bindDataOnUiThread();
                        }
                    });
        }

        // Stop listening for model update events (such as broadcast from the sync service
        // when a new sync is complete)
        private void stopListening() {
            // Removes the receiver by event name alone, pairing with startListening. It is called
            // from onSave.
            Events.off(application, "SyncService.SYNC_INBOX_ACTIVITY");
        }
        // ------------------------------------------------------------------------------------
        // End Events Handlers

        // Context Menu
        // ------------------------------------------------------------------------------------
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            com.tornetor.models.Thread thread;
            try {
                // The thread is looked up from threadIdForContextMenu, which the last long press
                // set. This relies on that listener having run for the row whose menu is open.
                thread =
                        com.tornetor.models.Thread.get(
                                application, threadIdForContextMenu, databaseHelper);
            } catch (NoSuchRecordError e) {
                logger.logE(TAG, e.getMessage());
                // A missing thread still reports the item as handled, so no other handler acts on
                // it.
                return true;
            }
            switch (item.getItemId()) {
                case R.id.menu_call:
                    // Calls the first contact's number. The call item is hidden unless the thread
                    // has exactly one contact.
                    NavActivity.call(
                            getNavActivity(),
                            thread.getContacts().get(0)
                                    .number);
                    break;
                case R.id.menu_delete:
                    onClickDelete(thread);
                    break;
                case R.id.menu_unblock:
                    onClickUnblock(thread);
                    break;
                case R.id.menu_block:
                    onClickBlock(thread);
                    break;
                default:
                    // Unknown item ids return false so that other handlers can process the
                    // selection.
                    return false;
            }
            return true;
        }
        // ------------------------------------------------------------------------------------
        // End Context Menu

        // Adapter & ViewHolders
        // ------------------------------------------------------------------------------------
        // RecyclerView adapter for populating Inbox rows
        public class InboxAdapter extends RecyclerView.Adapter<ThreadHolder> {
            /**
             * Holds the list it was given, not a copy, so it shares the object stored in the
             * presenter's threadList.
             */
            private ArrayList<ThreadEntry> threadList;

            public InboxAdapter(ArrayList<ThreadEntry> tList) {
                threadList = tList;
            }

            // Create new views (invoked by the layout manager)
            @Override
            public ThreadHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflating with attachToRoot false lets the RecyclerView attach the row itself,
                // while the parent still supplies the layout params.
                View view =
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.activity_inbox_row, parent, false);
                return new ThreadHolder(view);
            }

            // Replace the contents of a view (invoked by the layout manager)
            @Override
            public void onBindViewHolder(ThreadHolder holder, int position) {
                final ThreadEntry thread = threadList.get(position);

                // Set read/unread & direction icons
                if (thread.isUnread()) {
                    // Unread takes priority over direction. An unread outbound thread shows the
                    // unread icon, a read outbound thread shows the reply icon, and a read inbound
                    // thread shows none. INVISIBLE keeps the icon's space in the layout.
                    holder.icon.setImageResource(R.drawable.ic_unread);
                    holder.icon.setVisibility(View.VISIBLE);
                } else if (!thread.isInbound()) {
                    holder.icon.setImageResource(R.drawable.ic_reply);
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setVisibility(View.INVISIBLE);
                }

                // Set read/unread styling
                holder.itemView.setBackgroundResource(
                        thread.isUnread() ? R.drawable.bg_list_row : R.drawable.bg_list_row_read);

                // Binding thread data to view holder
                holder.name.setText(thread.getTitle());

                // Set attachment if applicable
                String messageText = thread.getMessage();
                // matches() must cover the whole text, and "." does not match line breaks. So this
                // accepts at most one line of text, then any line breaks, then "File: " and the
                // fixed link prefix followed by exactly six letters or digits at the end. For
                // example, "hi\nFile: " plus such a link matches, but the same link after two
                // lines of text does not.
                if (messageText.matches(".*\n*File: http://sh\\.gl/[a-zA-Z0-9]{6}\\Z")) {
                    holder.attachment.setVisibility(View.VISIBLE);
                } else {
                    holder.attachment.setVisibility(View.INVISIBLE);
                }

                if (thread.isMissedCall()) {
                    // A missed call whose text contains "out of minutes" shows the entitlement
                    // version of the missed-call string, and any other missed call shows the plain
                    // version. The raw text is never shown for missed calls.
                    holder.message.setText(
                            messageText.contains("out of minutes")
                                    ? application.getString(R.string.message_missed_call_entitlements)
                                    : application.getString(R.string.message_missed_call));
                } else {
                    holder.message.setText(messageText);
                }
                holder.date.setText(Format.relativeDate(thread.getDate()));

                // Set highlighted icon if currently selected message in dual pane layouts
                if (thread.getId().equals(lastThreadSelected)
                        && application.getResources().getBoolean(R.bool.isDualPaneLayout)) {
                    // The marker needs both a match with lastThreadSelected and the dual-pane
                    // resource flag, so on single-pane layouts no row shows it.
                    holder.selected.setVisibility(View.VISIBLE);
                } else {
                    holder.selected.setVisibility(View.INVISIBLE);
                }

                // The holder stores this entry for its click and context-menu handlers, because a
                // recycled holder is rebound to a different entry.
                holder.bindThread(thread);

                // The holder itself handles clicks. The long-click listener below is created on
                // every bind so that it captures this row's entry.
                holder.itemView.setOnClickListener(holder);

                holder.itemView.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                threadIdForContextMenu = thread.getId();
                                // Allow the context menu to open
                                return false;
                            }
                        });
            }

            // Return the size of the data set (invoked by the layout manager)
            @Override
            public int getItemCount() {
                // Reads the size of the shared list, so it matches the positions onBindViewHolder
                // can read.
                return threadList.size();
            }
        }

        // View holder for view row
        public class ThreadHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            private ImageView icon;
            private TextView name;
            private TextView date;
            private ImageView attachment;
            private TextView message;
            private ImageView selected;
            private ThreadEntry threadEntry;

            public ThreadHolder(View view) {
                super(view);

                icon = (ImageView) view.findViewById(R.id.icon);
                name = (TextView) view.findViewById(R.id.name);
                date = (TextView) view.findViewById(R.id.date);
                attachment = (ImageView) view.findViewById(R.id.attachment);
                message = (TextView) view.findViewById(R.id.message);
                selected = (ImageView) view.findViewById(R.id.selected);

                // This registration makes a long press open a context menu through
                // onCreateContextMenu below.
                view.setOnCreateContextMenuListener(this);
            }

            public void bindThread(ThreadEntry tEntry) {
                threadEntry = tEntry;
            }

            @Override
            public void onClick(View view) {
                // A holder that has never been bound has no entry, so a click on it does nothing.
                if (threadEntry != null) {
                    Flow.get(view.getContext()).set(new ThreadScreen(threadEntry.getId()));
                }
            }

            @Override
            public void onCreateContextMenu(
                    ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The menu is inflated with every item and then items are hidden. Example: a
                // two-contact thread hides call, block and unblock. A single contact that is
                // already screened shows unblock but not block, and an unscreened one shows block
                // but not unblock.
                inflateMenu(R.menu.thread_row_actions, menu);
                com.tornetor.models.Thread thread;
                try {
                    thread =
                            com.tornetor.models.Thread.get(
                                    view.getContext(), threadEntry.getId(), databaseHelper);
                    menu.setHeaderTitle(thread.getTitle(application));
                    // Only show call button if we have a single contact
                    if (thread.getContacts().size() != 1) {
                        menu.findItem(R.id.menu_call).setVisible(false);
                        menu.findItem(R.id.menu_block).setVisible(false);
                        menu.findItem(R.id.menu_unblock).setVisible(false);
                    } else {
                        Contact contact =
                                null;
                        try {
                            contact =
                                    thread.getContacts().get(0)
                                            .toFullContact(application, databaseHelper);
                            if (contact.getIsScreened()) {
                                menu.findItem(R.id.menu_block).setVisible(false);
                            } else {
                                menu.findItem(R.id.menu_unblock).setVisible(false);
                            }
                        } catch (NoSuchRecordError e) {
                            // If the single contact has no full record, both block and unblock are
                            // hidden, but call stays visible.
                            menu.findItem(R.id.menu_unblock).setVisible(false);
                            menu.findItem(R.id.menu_block).setVisible(false);
                            logger.logE(TAG, e.toString());
                        }
                    }
                } catch (NoSuchRecordError e) {
                    // If the thread itself is missing, the stack trace is printed and the menu
                    // keeps every inflated item and has no header title.
                    e.printStackTrace();
                }
            }
        }
        // ------------------------------------------------------------------------------------
        // End Adapter & View Holders
    }
}
