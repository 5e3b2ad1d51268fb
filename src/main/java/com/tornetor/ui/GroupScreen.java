/*
 * Shows one group's details and actions. GroupScreen is the navigation path for a group id, and
 * its title is the group's name when that record is in the database. createComponent builds a
 * Dagger component whose inner module reads the screen's groupId, so the Presenter is tied to that
 * group. The Presenter fills a GroupView with name, keyword, contact count, text-to-join state and
 * help text. When the group is missing it shows a loading message, requests a groups fetch, and
 * rebinds when group, contact or profile events arrive.
 */
package com.tornetor.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.activities.EditGroupActivity;
import com.tornetor.activities.EditGroupContactsActivity;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.Group;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.models.user.UserProfile;
import com.tornetor.ui.helpers.AddsToOptionsMenu;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;
import com.tornetor.util.Format;

import dagger.Provides;

import flow.Flow;

import javax.inject.Inject;

import org.json.JSONObject;

@Layout(R.layout.screen_group)
public class GroupScreen extends Paths.GroupPath implements ScreenComponentFactory<TorneTorUserComponent> {
    public GroupScreen(String groupId) {
        super(groupId);
    }

    @Override public String getTitle() {
        String title;
        try {
            title = Group.get(Application.getContext(), DatabaseHelper.getInstance(Application.getContext()), groupId).getName();
        } catch (NoSuchRecordError e) {
            title = Application.getContext().getString(R.string.group_title);
        }
        return title;
    }

    @Override public Object createComponent(TorneTorUserComponent parentComponent) {
        return DaggerGroupScreen_Component.builder()
            .torneTorUserComponent(parentComponent)
            .groupModule(new GroupModule())
            .build();
    }

    @dagger.Module
    public class GroupModule {
        public static final String TAG = "GroupModule";

        @Provides Presenter providePresenter(Application application, UserProfile userProfile) {
            return new Presenter(
                application,
                userProfile,
                DatabaseHelper.getInstance(application),
                groupId
            );
        }
    }

    @dagger.Component(
        dependencies = TorneTorUserComponent.class,
        modules = GroupModule.class
    )
    public interface Component {
        void inject(GroupView view);
    }

    /**
     * Keeps its group id for its whole life and reads the Group again on every bind. The group
     * field holds the last record found and stays null if none was ever found.
     */
    public static class Presenter extends BasePresenter<GroupView> implements AddsToOptionsMenu {
        private static final String TAG = "GroupPresenter";
        private Application application;
        private DatabaseHelper databaseHelper;
        private String groupId;
        private Group group;
        private UserProfile userProfile;

        @Inject Presenter(Application application, UserProfile userProfile, DatabaseHelper databaseHelper, String groupId) {
            this.application    = application;
            this.userProfile    = userProfile;
            this.databaseHelper = databaseHelper;
            this.groupId        = groupId;
            try {
                this.group = Group.get(application, databaseHelper, groupId);
            } catch (NoSuchRecordError e) {
                // The group stays null; bindData shows loading and fetches the groups.
            }
        }

        @Override protected void onLoad(Bundle savedInstanceState) {
            super.onLoad(savedInstanceState);
            // Listeners are registered before the first bind, so the fetch triggered for a missing
            // group can finish later and still cause a rebind.
            startListening();
            bindData();
        }

        @Override protected void onSave(Bundle outState) {
            stopListening();
            super.onSave(outState);
        }

        @Override void bindData() {
            if (getView() == null) return;
            try {
                // The group is fetched again instead of reusing the constructor's value, so edits
                // and syncs appear on each rebind. A successful lookup also refreshes the group
                // handed to the delete dialog.
                group = Group.get(application, databaseHelper, groupId);

                getView().setName(group.getName());
                getView().setKeyword(group.getSlug());
                int realSize = group.getRealSize(databaseHelper);
                // For example, 1 gives "1 Contact", 0 gives "0 Contacts" and 12 gives "12
                // Contacts".
                getView().setSize(realSize == 1 ? "1 Contact" : realSize + " Contacts");
                getView().setTextToJoinView(group.getTextToSubscribe() ? "Enabled" : "Disabled");
                // Replaces the literal {NUMBER} placeholder in the help string with the user's
                // number as formatted by Format.phoneNumber.
                getView().setTextToJoinHelp(TextUtils.replace(application.getString(R.string.help_text_to_join), new String[] {"{NUMBER}"}, new String[] {Format.phoneNumber(userProfile.getTorneTorNumber())}));
            } catch (NoSuchRecordError e) {
                // Loading is shown only if the view is on screen. The SYNC_GROUPS_COMPLETE
                // listener reruns bindData once a groups sync finishes.
                showLoadingIfOnScreen(application.getString(R.string.loading));
                Events.trigger("SyncService.FETCH_GROUPS", null);
            }
        }

        @Override public Menu onCreateOptionsMenu(Menu menu) {
            // Both items have order 0, so they appear in the order they were added: Edit first,
            // then Delete.
            menu.add(0, R.id.menu_edit, 0, R.string.group_edit);
            menu.add(0, R.id.menu_delete, 0, R.string.generic_delete);
            return menu;
        }

        @Override public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_edit:
                    onClickEdit();
                    return true;
                case R.id.menu_delete:
                    onClickDelete();
                    return true;
                default:
                    return false;
            }
        }

        void onClickEdit() {
            EditGroupActivity.start(getNavActivity(), groupId);
        }

        void onClickEditContacts() {
            EditGroupContactsActivity.start(getNavActivity(), groupId);
        }

        void onClickMessage() {
            // For example, group id "7" is passed as "group:7", with an empty string as the first
            // argument.
            Flow.get(getView()).set(new ComposeScreen("", "group:" + groupId));
        }

        void onClickDelete() {
            // Deletion is left to the dialog, and this presenter passes it the group from the last
            // successful lookup.
            showPersistentDialog(new DeleteGroupDialog(group));
        }

        private void startListening() {
            // These receivers are keyed by the application object, unlike the list presenter,
            // which keys by itself. stopListening must use the same key.
            Events.on(application, "SyncService.SYNC_GROUPS_COMPLETE", new Events.Receiver() {
                @Override public void onReceive(JSONObject data) {
                    bindDataOnUiThread();
                }
            });
            Events.on(application, "SyncService.SYNC_CONTACTS_COMPLETE", new Events.Receiver() {
                @Override public void onReceive(JSONObject data) {
                    bindDataOnUiThread();
                }
            });
            Events.on(application, "SyncService.SYNC_LOCAL_CONTACTS_COMPLETE", new Events.Receiver() {
                @Override public void onReceive(JSONObject data) {
                    bindDataOnUiThread();
                }
            });
            // Profile updates trigger a rebind because the help text includes the user's number.
            Events.on(application, "UserProfile.UPDATE", new Events.Receiver() {
                @Override public void onReceive(JSONObject data) {
                    bindDataOnUiThread();
                }
            });
        }

        private void stopListening() {
            // Removes all four registrations made in startListening, using the same application
            // key.
            Events.off(application, "SyncService.SYNC_GROUPS_COMPLETE");
            Events.off(application, "UserProfile.UPDATE");
            Events.off(application, "SyncService.SYNC_LOCAL_CONTACTS_COMPLETE");
            Events.off(application, "SyncService.SYNC_CONTACTS_COMPLETE");
        }
    }
}
