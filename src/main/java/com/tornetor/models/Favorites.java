/*
 * Keeps the favorite contact ids in the local favorite_contacts table in step with the server. The
 * server is always sent the complete favorites list, not just the change: favoriteTorneTorContact
 * and unfavorite read the current ids, add or drop one, and post the whole set through
 * updateFavorites. Only after the server reports success do they insert or delete the single local
 * row and then call the caller's callback. replace overwrites the local table from a list, and
 * isFavorite answers lookups from the same table.
 */
package com.tornetor.models;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.tornetor.Logger;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.net.tornetor.TorneTorApiService;

import java.util.HashSet;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class Favorites {

    private static final String TAG = "Favorites";

    /**
     * count(*) always yields exactly one row, so moveToFirst and reading column 0 are valid even
     * when the id is not stored. The cursor is closed on every path.
     */
    public static boolean isFavorite(String contactId, DatabaseHelper dbHelper) {
        Cursor cursor = dbHelper.rawQuery(
                "SELECT count(*) FROM favorite_contacts WHERE id=?",
                new String[] { contactId });

        try {
            cursor.moveToFirst();
            return cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns a mutable HashSet so callers can add or remove an id before posting. Being a set, it
     * also removes any duplicate ids.
     */
    private static Set<String> getIds(Context context) {
        Cursor cursor = DatabaseHelper.getInstance(context).rawQuery(
                "SELECT id FROM favorite_contacts ORDER BY id ASC",
                new String[] { });
        try {
            Set<String> ids = new HashSet<String>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ids.add(cursor.getString(0));
                cursor.moveToNext();
            }

            return ids;
        } finally {
            cursor.close();
        }
    }

    public static void favoriteTorneTorContact(final Context context,
                                              final String contactId,
                                              final Callback<JsonArray> callback,
                                              TorneTorApiService torneTorApiService) {
        final Set< String > ids = getIds(context);
        // If the contact is already a favorite, the set stays the same and the same list is sent
        // again.
        ids.add(contactId);

        Logger.getInstance().logEvent("Contact Favorited");

        torneTorApiService.updateFavorites(
                ids.toArray(new String[ids.size()]),
                new Callback<JsonArray>() {
                    public void success(JsonArray ids, Response response) {
                        // The local insert runs only after the server accepts the new list. A
                        // failed request leaves the table as it was.
                        DatabaseHelper.getInstance(context).rawExecute(
                                "INSERT INTO favorite_contacts (id) VALUES (?)",
                                new Object[] { contactId });

                        callback.success(ids, response);
                    }

                    public void failure(RetrofitError error) {
                        callback.failure(error);
                    }
                });
    }

    public static void unfavorite(final Context context,
                                  final String contactId,
                                  final Callback<JsonArray> callback,
                                  TorneTorApiService torneTorApiService) {
        Set<String> ids = getIds(context);
        // Removing an id that is not in the set changes nothing, so the unchanged list is still
        // posted.
        ids.remove(contactId);

        Logger.getInstance().logEvent("Contact Unfavorited");

        torneTorApiService.updateFavorites(
                ids.toArray(new String[ids.size()]),
                new Callback<JsonArray>() {
                    public void success(JsonArray ids, Response response) {
                        // The local row is removed only on success, so after a failure isFavorite
                        // still reports true.
                        DatabaseHelper.getInstance(context).rawExecute(
                                "DELETE FROM favorite_contacts WHERE id = (?)",
                                new Object[] { contactId });

                        callback.success(ids, response);
                    }

                    public void failure(RetrofitError error) {
                        callback.failure(error);
                    }
                });
    }

    /**
     * Clears the table before inserting, so afterwards it holds exactly the given ids. An empty
     * array leaves no favorites.
     */
    public static void replace(final Context context, final String[] ids) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

        dbHelper.rawExecute("DELETE FROM favorite_contacts", new Object[] { });

        for (String id : ids) {
            dbHelper.rawExecute("INSERT INTO favorite_contacts (id) VALUES (?)", new String[] { id });
        }
    }

}
