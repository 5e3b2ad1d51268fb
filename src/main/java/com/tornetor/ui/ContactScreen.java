/*
 * Defines a navigation screen that shows one contact's phone number and groups and offers message,
 * call, edit, block, favorite and delete actions. createComponent builds a per-screen component on
 * top of the user component, and its module passes the screen's contact id into a Presenter that
 * ContactView receives by injection. The presenter loads the contact from the local database in
 * bindData. If the record is missing, it shows a loading state, asks the sync service to fetch
 * contacts, and rebinds when a sync-complete event arrives. Actions that change the contact save
 * through callbacks that rebind and rebuild the options menu.
 */
package com.tornetor.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.activities.EditContactActivity;
import com.tornetor.activities.EditContactGroupsActivity;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.models.Contact;
import com.tornetor.models.Favorites;
import com.tornetor.models.Group;
import com.tornetor.models.NoSuchRecordError;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.ui.helpers.AddsToOptionsMenu;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;
import com.tornetor.util.Format;

import dagger.Provides;

import flow.Flow;

import java.util.LinkedList;

import javax.inject.Inject;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Display info about a contact
 */
@Layout(R.layout.screen_contact)
public class ContactScreen extends Paths.ContactPath
  implements ScreenComponentFactory<TorneTorUserComponent> {
  public ContactScreen(String contactId) {
    super(contactId);
  }

  /**
   * Falls back to the generic contact title when the record is not in the local database, so the
   * title still resolves for a contact that has not been synced yet.
   */
  @Override public String getTitle() {
    try {
      return Contact.get(Application.getContext(), contactId, DatabaseHelper.getInstance(
        Application.getContext())).getNameOrNumber();
    } catch (NoSuchRecordError e) {
      return Application.getContext().getString(R.string.contact_title);
    }
  }

    /**
     * A new ContactModule is created for each component, and because it is an inner class it
     * carries this screen's contactId into the presenter.
     */
    @Override public Object createComponent(TorneTorUserComponent component) {
        return DaggerContactScreen_Component.builder()
                .torneTorUserComponent(component)
                .contactModule(new ContactModule())
                .build();
    }

    @dagger.Module
    public class ContactModule {
        public static final String TAG = "ContactModule";

        /**
         * Combines the user-level dependencies with the DatabaseHelper from
         * DatabaseHelper.getInstance for the application and the enclosing screen's contactId.
         */
        @Provides Presenter providePresenter(Application application, Logger logger, UserSettings userSettings, TorneTorApiService torneTorApiService) {
            return new Presenter(application, logger, userSettings, torneTorApiService, DatabaseHelper.getInstance(application), contactId);
        }
    }

    /**
     * Exposes only view injection; the dependencies the module needs are drawn from
     * TorneTorUserComponent.
     */
    @dagger.Component(dependencies = TorneTorUserComponent.class, modules = ContactModule.class)
    public interface Component {
        void inject(ContactView view);
    }

    public static class Presenter extends BasePresenter<ContactView>
      implements AddsToOptionsMenu {
        private static final String TAG = "ContactPresenter";

        private Application application;
        private Logger logger;
        private UserSettings userSettings;
        private TorneTorApiService torneTorApiService;
        private DatabaseHelper databaseHelper;
        /**
         * The id stays fixed for the presenter's lifetime and is used for every lookup, favorite
         * check and edit launch.
         */
        private String contactId;
        // Only set by bindData
        private Contact contact;

        @Inject
        Presenter(Application torneTorApplication, Logger logger, UserSettings userSettings, TorneTorApiService torneTorApiService, DatabaseHelper databaseHelper, String contactId) {
            this.application = torneTorApplication;
            this.logger = logger;
            this.userSettings = userSettings;
            this.torneTorApiService = torneTorApiService;
            this.databaseHelper = databaseHelper;
            this.contactId = contactId;
        }

    /**
     * On resume, set up what we should be displaying
     */
    @Override protected void onLoad(Bundle savedInstanceState) {
      super.onLoad(savedInstanceState);
      // Listening starts before the first bind, so the completion of a fetch requested by bindData
      // still triggers a rebind.
      startListening();
      bindData();
    }

    /**
     * On pause, unsubscribe to event bus
     */
    @Override protected void onSave(Bundle outState) {
      // Removes the two receivers registered in onLoad, so a saved screen does not rebind on later
      // sync events.
      stopListening();
      super.onSave(outState);
    }

    /**
     * Does nothing while no view is attached, and reloads the contact on every call. A deleted
     * contact pops back to the previous screen, an existing one fills the number and groups, and a
     * missing one shows a loading message and fires a contact fetch whose completion event leads
     * back here.
     */
    @Override void bindData() {
      if (getView() != null) {
        try {
          contact = Contact.get(application, contactId, databaseHelper);
          if (contact.isDeleted()) {
            getNavActivity().onBackPressed();
          } else {
            getView().setPhoneNumber(Format.phoneNumber(contact.getNumber()));
            getView().setGroups(getGroupList(contact));
          }
        } catch (NoSuchRecordError e) {
          showLoadingIfOnScreen(application.getString(R.string.loading));
          Events.trigger("SyncService.FETCH_CONTACTS", null);
        }
      }
    }

    /**
     * Create menu items especially for contact details
     */
    @Override public Menu onCreateOptionsMenu(Menu menu) {
      // The favorite item's label and icon reflect the database state when the menu is built,
      // which is why the favorite callback calls invalidateOptionsMenu.
      if (Favorites.isFavorite(contactId, databaseHelper)) {
        menu.add(0, R.id.menu_favorite, 0, R.string.unfavorite)
            .setIcon(R.drawable.ic_favorite_on)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      } else {
        menu.add(0, R.id.menu_favorite, 0, R.string.favorite)
            .setIcon(R.drawable.ic_favorite_off)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      }

      // The third argument is the order: favorite 0, edit 1, block or unblock 2, delete 3. Block
      // therefore sits between edit and delete even though it is added last.
      menu.add(0, R.id.menu_edit, 1, R.string.edit_contact_title);

      menu.add(0, R.id.menu_delete, 3, application.getString(R.string.generic_delete));

      // Shown only once contact has been loaded by bindData.
      if (contact != null && contact.getIsScreened()) {
        menu.add(0, R.id.menu_unblock, 2, application.getString(R.string.unblock_contact));
      } else if (contact != null) {
        menu.add(0, R.id.menu_block, 2, application.getString(R.string.block_contact));
      }

      return menu;
    }

    /**
     * Returns true for each of the five ids this presenter adds and false for anything else, which
     * leaves other items to other handlers.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
        case R.id.menu_edit:
          EditContactActivity.start(getNavActivity(), contactId);
          return true;
        case R.id.menu_block:
          onClickBlock();
          return true;
        case R.id.menu_unblock:
          onClickUnblock();
          return true;
        case R.id.menu_delete:
          onClickDelete();
          return true;
        case R.id.menu_favorite:
          onClickFavorite();
          return true;
      }
      return false;
    }

    void onClickMessage() {
      // Opens the compose screen with an empty message and a recipient built as "contact:" plus
      // the loaded contact's id. For an id of 42 the recipient is "contact:42".
      Flow.get(getView()).set(new ComposeScreen("", "contact:" + contact.getId()));
    }

    void onClickCall() {
      // Dials the contact's stored number, not the formatted string shown in the view.
      NavActivity.call(getNavActivity(), contact.getNumber());
    }

    void onClickEditGroups() {
      EditContactGroupsActivity.start(getNavActivity(), contact.getId());
    }

    /**
     * Joins the group names with a comma and a space, so groups A and B give "A, B" and a contact
     * with no groups gives an empty string.
     */
    private String getGroupList(Contact contact) {
      LinkedList<String> list = new LinkedList<String>();
      Cursor cursor = null;
      try {
        cursor = contact.getGroups(databaseHelper);
        // Checking the count first skips moveToFirst and the loop when the cursor is empty.
        if (cursor.getCount() > 0) {
          cursor.moveToFirst();
          while (!cursor.isAfterLast()) {
            list.add(new Group(cursor, application).getName());
            cursor.moveToNext();
          }
        }
        return TextUtils.join(", ", list);
      } finally {
        // The cursor is closed even if reading a row throws, and the null check covers getGroups
        // itself throwing.
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    private void onClickBlock() {
      // The flag is changed on the in-memory contact before saving. On success, bindData reloads
      // the contact from the database and the menu is rebuilt so that unblock replaces block.
      contact.setIsScreened(true);
      contact.save(application, new Callback<JsonObject>() {
        @Override public void success(JsonObject result, Response response) {
          bindData();
          // The view may have detached while the save ran, and in that case the menu is left
          // alone.
          if (getView() != null) {
            getNavActivity().invalidateOptionsMenu();
          }
        }

        @Override public void failure(RetrofitError error) {
          showApiError(error);
        }
      });
    }

    private void onClickUnblock() {
      // Works like onClickBlock but clears the flag, so after a successful save the menu shows
      // block again.
      contact.setIsScreened(false);
      contact.save(application, new Callback<JsonObject>() {
        @Override public void success(JsonObject result, Response response) {
          bindData();
          if (getView() != null) {
            getNavActivity().invalidateOptionsMenu();
          }
        }

        @Override public void failure(RetrofitError error) {
          showApiError(error);
        }
      });
    }

    private void onClickDelete() {
      // Hands confirmation and deletion to DeleteContactDialog, passing the loaded contact, the
      // API service, the settings and this presenter.
      showPersistentDialog(
        new DeleteContactDialog(contact, torneTorApiService, userSettings, this));
    }

    void onClickFavorite() {
      // Shared by the unfavorite and favorite paths: on success it rebinds and rebuilds the menu
      // so the favorite item's label and icon flip.
      final Callback<JsonArray> favoriteCallback = new Callback<JsonArray>() {
        @Override public void success(JsonArray result, Response response) {
          bindData();
          if (getView() != null) {
            getNavActivity().invalidateOptionsMenu();
          }
        }

        @Override public void failure(RetrofitError error) {
          showApiError(error);
        }
      };
      // An existing favorite is removed and the method returns without checking whether the
      // contact is local.
      if (Favorites.isFavorite(contactId, databaseHelper)) {
        Favorites.unfavorite(application, contactId, favoriteCallback, torneTorApiService);
        return;
      }

      // Favoriting a local-only contact takes two chained requests: convertLocalToReal first, then
      // favoriteTorneTorContact from its success callback, using the id in the returned JSON.
      if (contact.isLocal()) {
        try {
          Callback<JsonObject> conversionCallback = new Callback<JsonObject>() {
            @Override public void success(JsonObject contactJson, Response response) {
              // Favorites the contact the server created, not the local one.
              Favorites.favoriteTorneTorContact(
                application, contactJson.get("id").getAsString(), favoriteCallback, torneTorApiService);
            }

            @Override public void failure(RetrofitError error) {
              showApiError(error);
            }
          };
          Contact.convertLocalToReal(application, contactId, conversionCallback, torneTorApiService);
        } catch (NoSuchRecordError e) {
          logger.handleException(TAG, e);
        }
      } else {
        Favorites.favoriteTorneTorContact(
          application, contactId, favoriteCallback, torneTorApiService);
      }
    }

        /*
         * Event handling
         */
    private void startListening() {
      // Completion of either a full or a local contact sync calls bindDataOnUiThread, which is how
      // a contact that was missing appears once it has been fetched.
      Events.on(application, "SyncService.SYNC_CONTACTS_COMPLETE", new Events.Receiver() {
        @Override public void onReceive(JSONObject eventData) {
          bindDataOnUiThread();
        }
      });

      Events.on(application, "SyncService.SYNC_LOCAL_CONTACTS_COMPLETE", new Events.Receiver() {
        @Override public void onReceive(JSONObject eventData) {
          bindDataOnUiThread();
        }
      });
    }

    private void stopListening() {
      // Removes, by event name, the same two events that startListening registered.
      Events.off(application, "SyncService.SYNC_LOCAL_CONTACTS_COMPLETE");
      Events.off(application, "SyncService.SYNC_CONTACTS_COMPLETE");
    }
    }
}
