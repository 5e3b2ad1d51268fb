/*
 * Shows the user's groups as a scrolling list and routes taps to other screens. GroupListScreen is
 * the navigation path, and createComponent builds a Dagger component whose module supplies the
 * Presenter and whose inject method fills a GroupListView. The Presenter loads every group from
 * the database in bindData, wraps the list in a GroupAdapter and hands that to the view. It
 * rebinds whenever a groups sync completes or a delete succeeds. Each row's GroupHolder opens its
 * group on tap, while a long press stores the row's group in presenter state so the context menu
 * handler knows which group View, Edit or Delete refers to.
 */
package com.tornetor.ui;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.activities.AddGroupActivity;
import com.tornetor.activities.EditGroupActivity;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.Group;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.ui.helpers.AddsToOptionsMenu;
import com.tornetor.ui.helpers.HandlesContextMenuClicks;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;

import dagger.Provides;

import flow.Flow;

import java.util.ArrayList;
import java.util.HashSet;

import javax.inject.Inject;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Layout(R.layout.screen_group_list)
public class GroupListScreen extends Paths.GroupPath implements ScreenComponentFactory<TorneTorUserComponent> {

    public GroupListScreen() {
        // Every instance passes the same fixed id, "-1", to the group path base.
        super("-1");
    }

    @Override public String getTitle() {
        // The title comes from string resources through the static Application context, so it
        // needs neither a component nor a presenter.
        return Application.getContext().getString(R.string.group_list_title);
    }

    @Override public Object createComponent(TorneTorUserComponent parentComponent) {
        // Each call builds a new component with a fresh GroupListModule. The Application that
        // providePresenter needs must come from the given TorneTorUserComponent. GroupListView
        // later casts its context's component to Component in order to inject itself.
        return DaggerGroupListScreen_Component.builder()
            .torneTorUserComponent(parentComponent)
            .groupListModule(new GroupListModule())
            .build();
    }

    @dagger.Module
    public class GroupListModule {
        public static final String TAG = "GroupListModule";

        /**
         * The module has no state, so each call creates a new Presenter with the DatabaseHelper
         * from getInstance for this application.
         */
        @Provides Presenter providePresenter(Application application) {
            return new Presenter(
                application,
                DatabaseHelper.getInstance(application)
            );
        }
    }

    @dagger.Component(
        dependencies = TorneTorUserComponent.class,
        modules = GroupListModule.class
    )
    public interface Component {
        void inject(GroupListView view);
    }

    /**
     * Holds the list state for one GroupListView: loading, rebinding on sync, options and context
     * menus, and deletes. The view reaches it through takeView and dropView, so getView can be
     * null outside that span.
     */
    public static class Presenter extends BasePresenter<GroupListView> implements HandlesContextMenuClicks, AddsToOptionsMenu {
        private static final String TAG = "GroupListPresenter";
        private Application application;
        private GroupAdapter groupAdapter;
        /**
         * Set by a row's long-click listener before a context item is chosen.
         * onContextItemSelected acts on whatever group it holds at that moment.
         */
        private Group groupForContextMenu;
        /**
         * Replaced on every bindData call, and the current adapter holds a reference to this same
         * list.
         */
        private ArrayList<Group> groupList;
        private DatabaseHelper databaseHelper;
        /**
         * Holds ids of groups whose delete request is still running. onClickDelete adds and
         * removes them.
         */
        private HashSet<String> active;

        @Inject Presenter(Application application, DatabaseHelper databaseHelper) {
            this.application = application;
            this.databaseHelper = databaseHelper;
            this.active = new HashSet<>();
        }

        @Override protected void onLoad(Bundle savedInstanceState) {
            super.onLoad(savedInstanceState);
            // Listening starts before the first bind, so a sync that completes after load still
            // triggers a rebind.
            startListening();
            bindData();
        }

        @Override protected void onSave(Bundle outState) {
            // The listener is removed before state is saved. After this, sync events no longer
            // rebind the list until onLoad runs again.
            stopListening();
            super.onSave(outState);
        }

        @Override void bindData() {
            // Returns early when no view is attached, for example when a delete callback arrives
            // after the view was dropped. The next onLoad binds again.
            if (getView() == null) return;
            // Each bind reads the full list again and builds a new adapter instead of patching the
            // old one, so row positions always match the current database contents.
            groupList = Group.getList(application, databaseHelper);
            groupAdapter = new Presenter.GroupAdapter(groupList);
            getView().setAdapter(groupAdapter);
            // With zero groups the empty-list view is shown; with one or more it is hidden.
            if (groupList.isEmpty()) {
                getView().setEmptyListVisibility(View.VISIBLE);
            } else {
                getView().setEmptyListVisibility(View.GONE);
            }
        }

        @Override public boolean onContextItemSelected(MenuItem item) {
            // The field is read once so all three branches act on the same group, which is the row
            // that was last long-pressed.
            Group group = groupForContextMenu;
            switch (item.getItemId()) {
                case R.id.menu_view:
                    onClickView(group);
                    return true;
                case R.id.menu_edit:
                    onClickEdit(group);
                    return true;
                case R.id.menu_delete:
                    onClickDelete(group);
                    return true;
                default:
                    // Returning false leaves unknown items for other handlers.
                    return false;
            }
        }

        void onClickAdd() {
            AddGroupActivity.start(getNavActivity());
        }

        void onClickView(Group group) {
            // Navigation goes through Flow, found from the attached view, and pushes the detail
            // screen for this group id.
            Flow.get(getView()).set(new GroupScreen(group.getId()));
        }

        void onClickEdit(Group group) {
            // Editing happens in a separate activity keyed by the group id, outside the Flow
            // history.
            EditGroupActivity.start(getNavActivity(), group.getId());
        }

        /**
         * The group id stays in active while the delete call runs. On success it is removed and
         * the list is rebuilt from the database. On failure it is removed and the API error is shown.
         */
        void onClickDelete(final Group group) {
            active.add(group.getId());
            group.delete(application, new Callback() {
                @Override public void success(Object o, Response response) {
                    active.remove(group.getId());
                    bindData();
                }

                @Override public void failure(RetrofitError error) {
                    active.remove(group.getId());
                    showApiError(error);
                }
            });
        }

        @Override public Menu onCreateOptionsMenu(Menu menu) {
            // Adds one Add item, which shows in the action bar when there is room.
            // onOptionsItemSelected maps its id back to onClickAdd.
            menu.add(0, R.id.menu_add, 0, R.string.groups_add)
                    .setIcon(R.drawable.ic_group_add_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return menu;
        }

        @Override public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_add:
                    onClickAdd();
                    return true;
                default:
                    return false;
            }
        }

        /**
         * The holder is an inner class so it can reach the presenter's getView and application. It
         * handles taps itself and supplies the context menu items, while the long-click listener
         * set in onBindViewHolder decides which group those items act on.
         */
        public class GroupHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            TextView name;
            TextView size;
            ImageView icon;
            Group group;

            public GroupHolder(View itemView) {
                super(itemView);

                icon = (ImageView) itemView.findViewById(R.id.group_icon);
                name = (TextView) itemView.findViewById(R.id.group_name);
                size = (TextView) itemView.findViewById(R.id.group_size);

                // Registering this listener lets a long press open the context menu built below.
                // The click listener is attached later, in onBindViewHolder.
                itemView.setOnCreateContextMenuListener(this);
            }

            public void bindGroup(Group g) {
                // Holders are recycled, so this field always reflects the row most recently bound
                // to this holder.
                this.group = g;
            }

            @Override public void onClick(View view) {
                // This is the same navigation as onClickView, using the group last bound to this
                // holder.
                Flow.get(getView()).set(new GroupScreen(group.getId()));
            }

            @Override public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The item ids match the cases in onContextItemSelected, and the order values 0, 1
                // and 2 fix View, Edit and Delete from top to bottom.
                contextMenu.add(0, R.id.menu_view,   0, application.getString(R.string.generic_view));
                contextMenu.add(0, R.id.menu_edit,   1, application.getString(R.string.generic_edit));
                contextMenu.add(0, R.id.menu_delete, 2, application.getString(R.string.generic_delete));
            }
        }

        public class GroupAdapter extends RecyclerView.Adapter<GroupHolder> {
            private ArrayList<Group> groupList;

            public GroupAdapter(ArrayList<Group> groups) {
                this.groupList = groups;
            }

            @Override
            public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false because the RecyclerView adds the row itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_groups_row, parent, false);
                return new GroupHolder(view);
            }

            @Override public void onBindViewHolder(final GroupHolder viewHolder, int dataPosition) {
                final Group group = groupList.get(dataPosition);
                viewHolder.name.setText(group.getName());
                // The count is computed from the database on each bind rather than stored on the
                // row.
                viewHolder.size.setText(String.valueOf(group.getRealSize(databaseHelper)));
                // A group that is not shared but has 2 pending invites still gets the shared icon.
                // Only an unshared group with 0 invites gets the plain icon.
                if (group.getIsShared() || group.getShareInviteCount() > 0) {
                    viewHolder.icon.setImageResource(R.drawable.ic_shared_group);
                } else {
                    viewHolder.icon.setImageResource(R.drawable.ic_group);
                }

                // Holders are reused across positions, so the group and both listeners are reset
                // on every bind.
                viewHolder.bindGroup(group);
                viewHolder.itemView.setOnClickListener(viewHolder);
                viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View view) {
                        // This runs before the context menu opens. Returning false leaves the long
                        // press unconsumed, so the context menu still appears.
                        groupForContextMenu = viewHolder.group;
                        return false;
                    }
                });
            }

            @Override public int getItemCount() {
                return groupList.size();
            }
        }

        private void startListening() {
            // The presenter registers as the caller, so the detail pane's receiver does not
            // replace this one.
            Events.on(this, "SyncService.SYNC_GROUPS_COMPLETE", new Events.Receiver() {
                @Override public void onReceive(JSONObject data) {
                    // Rebinding uses the UI-thread variant because bindData replaces the view's
                    // adapter.
                    bindDataOnUiThread();
                }
            });
        }

        private void stopListening() {
            // This must use the same key as startListening, here the presenter, for the receiver
            // to be removed.
            Events.off(this, "SyncService.SYNC_GROUPS_COMPLETE");
        }

    }
}
