/*
 * Provides the speed dial screen, which serves as the keypad master in dual-pane layouts. It is a
 * Flow path with its own Dagger component and a presenter that lists contacts from the local
 * database, grouped under section headers. Favorite, unfavorite, block and unblock put the
 * contact's id in an active set while their server call runs, and rows in that set are drawn light
 * grey until a callback removes the id. A long press records the row's contact, and both the
 * context menu that follows and its item handler act on that stored contact. Tapping a row opens
 * the keypad with that contact's number.
 */
package com.tornetor.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.R;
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
import com.tornetor.ui.helpers.HandlesContextMenuClicks;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;

import flow.Flow;

import java.util.ArrayList;
import java.util.HashSet;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Layout(R.layout.screen_speed_dial)
public class SpeedDialScreen extends Paths.KeypadPath implements ScreenComponentFactory<TorneTorUserComponent> {

  @Override
  public String getTitle() {
    // Shares the keypad title string, so the screen carries the keypad's title.
    return Application.getContext().getString(R.string.keypad_title);
  }

  @Override
  public Object createComponent(TorneTorUserComponent parentComponent) {
    // Builds this screen's Dagger component on top of the user component given by the caller.
    return DaggerSpeedDialScreen_Component.builder().torneTorUserComponent(parentComponent).build();
  }

  @dagger.Component(dependencies = TorneTorUserComponent.class)
  public interface Component {

    /**
     * The only injection target this component exposes.
     */
    void inject(SpeedDialView speedDialView);
  }

  /**
   * Drives the speed dial list and handles every row action. It also acts as the context menu
   * listener for each row.
   */
  static class Presenter extends BasePresenter<SpeedDialView> implements HandlesContextMenuClicks, View.OnCreateContextMenuListener {

    /**
     * Tag passed to logger.handleException when a local contact cannot be found.
     */
    private static final String TAG = "InboxPresenter";
    private ContactsAdapter contactListAdapter;
    /**
     * Ids of contacts with a favorite, unfavorite, block or unblock request in flight. Rows whose
     * id is in this set render light grey.
     */
    private HashSet<String> active;
    private Application application;
    private Logger logger;
    private UserSettings userSettings;
    /**
     * Set by a row's long click just before the context menu is built. Menu creation and item
     * handling both read it.
     */
    private Contact contactForContextMenu;
    private TorneTorApiService torneTorApiService;

    @Inject
    Presenter(Application application, Logger logger, UserSettings userSettings, TorneTorApiService torneTorApiService) {
      active = new HashSet<>();
      this.application = application;
      this.logger = logger;
      this.userSettings = userSettings;
      this.torneTorApiService = torneTorApiService;
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
      super.onLoad(savedInstanceState);

      bindData();
    }

    /**
     * Does nothing when no view is attached. Otherwise it destroys any previous adapter, binds a
     * new one to the view's list and refreshes it, so each call reloads rows from the database.
     */
    @Override
    void bindData() {
      if (getView() == null) {
        return;
      }
      if (contactListAdapter != null) {
        contactListAdapter.destroy();
      }
      contactListAdapter = new ContactsAdapter(getView().getListView());
      contactListAdapter.refresh();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
      // Handled items return true. Unknown ids return false so that other handlers can take the
      // event.
      switch (menuItem.getItemId()) {
        case R.id.menu_favorite: {
          onClickFavorite(contactForContextMenu);
          break;
        }
        case R.id.menu_unfavorite: {
          onClickUnfavorite(contactForContextMenu);
          break;
        }
        case R.id.menu_message: {
          onClickMessage(contactForContextMenu);
          break;
        }
        case R.id.menu_call: {
          NavActivity.call(getNavActivity(), contactForContextMenu.getNumber());
          break;
        }
        case R.id.menu_block: {
          onClickBlock(contactForContextMenu);
          break;
        }
        case R.id.menu_unblock: {
          onClickUnblock(contactForContextMenu);
          break;
        }
        case R.id.menu_delete: {
          onClickDelete(contactForContextMenu);
          break;
        }
        default: {
          return false;
        }
      }
      return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      final Contact contact = contactForContextMenu;

      // The menu holds both halves of each toggle pair. Exactly one of block/unblock and one of
      // favorite/unfavorite is hidden, based on the contact's current state.
      inflateMenu(R.menu.activity_contacts_row_actions, contextMenu);

      if (contact.getIsScreened()) {
        contextMenu.findItem(R.id.menu_block).setVisible(false);
      } else {
        contextMenu.findItem(R.id.menu_unblock).setVisible(false);
      }

      // Favorite state is read from the database when the menu is built, not taken from the row.
      if (Favorites.isFavorite(contact.getId(), DatabaseHelper.getInstance(application))) {
        contextMenu.findItem(R.id.menu_favorite).setVisible(false);
      } else {
        contextMenu.findItem(R.id.menu_unfavorite).setVisible(false);
      }
    }

    private void onClickMessage(final Contact contact) {
      // Ids starting with "local-" first go through convertLocalToReal, and the compose screen
      // then uses the "id" from the server response. For a server id 42 the recipient is
      // "contact:42".
      if (contact.getId().startsWith("local-")) {
        try {
          Contact.convertLocalToReal(application, contact.getId(), new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
              Flow.get(getView()).set(new ComposeScreen("", "contact:" + result.get("id").getAsString()));
            }

            @Override
            public void failure(RetrofitError error) {
              showApiError(error);
            }
          }, torneTorApiService);
        } catch (NoSuchRecordError e) {
          logger.handleException(TAG, e);
          showError(application.getString(R.string.generic_error), e.getMessage(), userSettings);
        }
      } else {
        Flow.get(getView()).set(new ComposeScreen("", "contact:" + contact.getId()));
      }
    }

    /**
     * Tests isLocal rather than the id prefix. No rebind happens here, so the row keeps its
     * current look until a callback rebinds it.
     */
    private void onClickFavorite(final Contact contact) {
      active.add(contact.getId());
      // Shared by both branches below. Success clears the active id and rebinds; failure clears it
      // and shows the API error.
      final Callback favoriteCallback = new Callback<JsonArray>() {
        @Override
        public void success(JsonArray result, Response response) {
          active.remove(contact.getId());
          bindData();
        }

        @Override
        public void failure(RetrofitError error) {
          active.remove(contact.getId());
          showApiError(error);
        }
      };
      if (contact.isLocal()) {
        try {
          Contact.convertLocalToReal(application, contact.getId(), new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
              // After a successful conversion, the favorite is set using the server id, and
              // favoriteCallback then finishes the flow.
              Favorites.favoriteTorneTorContact(application, result.get("id").getAsString(), favoriteCallback, torneTorApiService);
            }

            @Override
            public void failure(RetrofitError error) {
              active.remove(contact.getId());
              showApiError(error);
            }
          }, torneTorApiService);
        } catch (NoSuchRecordError e) {
          // Every failure path removes the id from the active set, so no row is left greyed out.
          active.remove(contact.getId());
          logger.handleException(TAG, e);
          showError(application.getString(R.string.generic_error), e.getMessage(), userSettings);
        }
      } else {
        Favorites.favoriteTorneTorContact(application, contact.getId(), favoriteCallback, torneTorApiService);
      }
    }

    /**
     * Rebinds immediately so the greyed row appears while the request runs, then rebinds again in
     * both callbacks once the id is cleared.
     */
    private void onClickUnfavorite(final Contact contact) {
      active.add(contact.getId());
      Favorites.unfavorite(application, contact.getId(), new Callback<JsonArray>() {
        @Override
        public void success(JsonArray result, Response response) {
          active.remove(contact.getId());
          bindData();
        }

        @Override
        public void failure(RetrofitError error) {
          active.remove(contact.getId());
          showApiError(error);
          bindData();
        }
      }, torneTorApiService);
      bindData();
    }

    private void onClickBlock(final Contact contact) {
      active.add(contact.getId());
      // The screened flag is set on the contact before save sends it. The immediate rebind after
      // the call shows the row as active.
      contact.setIsScreened(true).save(application, new Callback<JsonObject>() {
        @Override
        public void success(JsonObject object, Response response) {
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
      bindData();
    }

    private void onClickUnblock(final Contact contact) {
      active.add(contact.getId());
      // Mirrors onClickBlock with the flag cleared.
      contact.setIsScreened(false).save(application, new Callback<JsonObject>() {
        @Override
        public void success(JsonObject object, Response response) {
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
      bindData();
    }

    void onClickDelete(Contact contact) {
      // Hands this presenter to the dialog, which is then shown through the persistent dialog
      // mechanism.
      showPersistentDialog(new DeleteContactDialog(contact, torneTorApiService, userSettings, Presenter.this));
    }

    void search(String text) {
      if (getView() != null) {
        // The text reaches getCursor through the adapter's filter, which picks the filtered or the
        // full query.
        contactListAdapter.getFilter().filter(text);
      }
    }

    /**
     * Builds a sectioned contact list from a database cursor, inserting a header entry wherever
     * the section changes.
     */
    public class ContactsAdapter extends IndexedAdapter {

      public ContactsAdapter(ListView list) {
        super(list);
      }

      public String getSection(Entry entry) {
        String section = "";
        // Header entries use their heading. Contact entries read the "section" column of their
        // cursor.
        if (entry instanceof HeaderEntry) {
          section = ((HeaderEntry)entry).mHeading;
        } else if (entry instanceof ContactEntry) {
          final Cursor contactCursor = (Cursor)entry.getObject();
          section = contactCursor.getString(contactCursor.getColumnIndex("section"));
        }

        if (section.equals("Favorites")) {
          // The "Favorites" section is shown as a star character.
          section = "\u2605";
        }

        return section;
      }

      public Cursor getCursor(CharSequence filter) {
        Cursor cursor;

        // A non-empty filter uses the filtered query, and an empty one loads all contacts.
        if (filter.length() > 0) {
          cursor = Contact.getAll(filter.toString(), DatabaseHelper.getInstance(mContext));
        } else {
          cursor = Contact.getAll(DatabaseHelper.getInstance(mContext));
        }

        return cursor;
      }

      public ArrayList<Entry> getItems(Cursor cursor) {
        ArrayList<Entry> list = new ArrayList<Entry>();

        String section = "";
        // On an empty cursor isAfterLast is already true, so an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          String newSection = cursor.getString(cursor.getColumnIndex("section"));

          // Headers come from changes between consecutive rows, so each section gets one header
          // only if the cursor is ordered by section. Because section starts as "", a leading
          // empty section gets no header.
          if (!section.equals(newSection)) {
            section = newSection;
            // Section headers are only shown when the list isn't filtered
            if (mFilter.length() == 0) {
              // Header ids are the negated list size. Rows A, A, B give headers with ids 0 and -3,
              // so no two headers share an id.
              list.add(new HeaderEntry(section, -list.size()));
            }
          }

          list.add(new ContactEntry(cursor));
          cursor.moveToNext();
        }

        return list;
      }

      /**
       * Non-clickable section heading row.
       */
      private class HeaderEntry extends Entry {

        private String mHeading;
        private long mId;
        private View mView;

        public HeaderEntry(String heading, long id) {
          mHeading = heading;
          mId = id;
        }

        public long getId() {
          return mId;
        }

        public Object getObject() {
          return mHeading;
        }

        public View getView(View convertView, ViewGroup parent) {
          // Inflates once and caches the view, ignoring convertView, so each header keeps its own
          // view. The heading is shown uppercased.
          if (mView == null) {
            mView = LayoutInflater.from(mContext).inflate(R.layout.activity_contacts_heading, parent, false);
            TextView view = (TextView)mView.findViewById(R.id.heading);
            view.setText(mHeading.toUpperCase());
          }

          return mView;
        }
      }

      /**
       * One contact row backed by the cursor.
       */
      private class ContactEntry extends CursorEntry {

        public ContactEntry(Cursor cursor) {
          super(cursor);
        }

        public View getView(Cursor cursor, View convertView, ViewGroup parent) {
          // Reuses convertView only if it is tagged "contact", since a recycled view may be a
          // header view.
          if (convertView == null || !"contact".equals(convertView.getTag())) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_contacts_row, parent, false);
            convertView.setTag("contact");
          }

          final Contact contact = new Contact(cursor, application);

          final TextView nameView = (TextView) convertView.findViewById(R.id.name);

          nameView.setText(contact.getNameOrNumber());

          // Blocked contacts get the blocked icon and red text. Others get their drawables cleared
          // and dark grey text, which resets a recycled row that showed a blocked contact.
          if (contact.getIsScreened()) {
            nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, application.getResources().getDrawable(R.drawable.ic_blocked), null);
            nameView.setTextColor(application.getResources().getColor(R.color.red));
          } else {
            nameView.setCompoundDrawables(null, null, null, null);
            nameView.setTextColor(application.getResources().getColor(R.color.darkest_gray));
          }

          // Applied after the blocked styling, so a pending request overrides the red or dark grey
          // colour.
          if (active.contains(contact.getId())) {
            nameView.setTextColor(application.getResources().getColor(R.color.lighter_gray));
          }

          final View rowView = convertView;

          convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Opens the keypad prefilled with this contact's number.
              Flow.get(rowView).set(new KeypadScreen(contact.getNumber()));
            }
          });

          convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
              contactForContextMenu = contact;
              // Returns false so the long press goes on to build the context menu, which reads the
              // contact stored here.
              return false;
            }
          });

          convertView.setOnCreateContextMenuListener(Presenter.this);
          return convertView;
        }
      }
    }
  }
}
