package com.tornetor.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.ui.helpers.FramePathContainerView;

import java.util.ArrayList;
import java.util.List;

import flow.Flow;

import org.junit.Before;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Tests of the logged-in screens: an empty device contacts provider, and the user's moves on the
 * shell (menus, rows, dialogs) with what the app stored locally and on the server.
 */
public abstract class ShellTestCase extends StandInTestCase {

    @Before
    public void installDeviceContacts() {
        DeviceContacts.install();
    }

    /** Picks a shell or screen menu item. */
    static void menu(NavActivity nav, int itemId) {
        shadowOf(nav).clickMenuItem(itemId);
    }

    /** Waits for the single pane to show a view of this type. */
    static <T extends View> T shown(NavActivity nav, Class<T> type) {
        FramePathContainerView container = nav.findViewById(R.id.container);
        waitFor(type.getSimpleName(), () -> type.isInstance(container.getCurrentChild()));
        return type.cast(container.getCurrentChild());
    }

    static Object top(NavActivity nav) {
        return Flow.get(nav).getHistory().top();
    }

    /** The first text of each row, as the list shows it. */
    static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            texts.add(firstText(adapter.getView(i, null, list)));
        }
        return texts;
    }

    /** The row showing this text. */
    static View row(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (text.equals(firstText(row))) {
                return row;
            }
        }
        throw new AssertionError("No row " + text + " in " + texts(list));
    }

    /** The first text of each item of a recycler list, each bound to a new holder. */
    static List<String> items(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            texts.add(firstText(item(list, i)));
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    static View item(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static View item(RecyclerView list, String text) {
        waitFor(text, () -> items(list).contains(text));
        return item(list, items(list).indexOf(text));
    }

    /** Taps the list item showing this text, as ListView reports it. */
    static void tapItem(ListView list, String text) {
        waitFor(text, () -> texts(list).contains(text));
        int position = texts(list).indexOf(text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** A long press on the row (its listener; the row has no parent here), then the context menu item. */
    static void contextItem(NavActivity nav, View row, int itemId) {
        shadowOf(row).getOnLongClickListener().onLongClick(row);
        assertTrue(nav.onContextItemSelected(new RoboMenuItem(itemId)));
    }

    static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** Waits for an alert dialog that shows this message. */
    static AlertDialog dialog(String message) {
        waitFor("a dialog: " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The first column of each row of a query on the user's database. */
    List<String> column(String sql, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor c = DatabaseHelper.getInstance(app).rawQuery(sql, args)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** The server's copy of one of alice's contacts or groups. */
    JsonObject serverRecord(String kind, String id) {
        synchronized (server.data()) {
            for (JsonElement e : server.user("alice").getAsJsonArray(kind)) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return e.getAsJsonObject().deepCopy();
                }
            }
        }
        return null;
    }

    /** The server's copy of alice's contact or group with this name. */
    JsonObject serverNamed(String kind, String name) {
        synchronized (server.data()) {
            for (JsonElement e : server.user("alice").getAsJsonArray(kind)) {
                if (e.getAsJsonObject().get("name").getAsString().equals(name)) {
                    return e.getAsJsonObject().deepCopy();
                }
            }
        }
        return null;
    }
}
