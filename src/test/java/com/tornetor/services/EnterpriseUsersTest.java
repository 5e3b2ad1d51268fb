/*
 * Checks that logging in fills the local table of colleagues and that a filtered query finds a
 * colleague's number.
 */
package com.tornetor.services;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.tornetor.StandInTestCase;
import com.tornetor.models.EnterpriseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EnterpriseUsersTest extends StandInTestCase {

    @Test
    public void colleaguesAreSyncedWhenTheProfileUpdates() {
        logIn("alice", "alice-pass-1");
        waitFor("the colleagues", () -> names("").equals(Arrays.asList("Alice Lopez", "Bob Novak", "Carol Reyes", "Dave Kim")));
        try (Cursor c = EnterpriseUser.getAll(app, "bob")) {
            c.moveToFirst();
            assertEquals("+15555550002", new EnterpriseUser(c, "1", app).getNumber());
        }
    }

    /** Names of the enterprise users matching the filter, as the call transfer list reads them. */
    private List<String> names(String filter) {
        List<String> names = new ArrayList<>();
        // Before a user is in the session the query is not run and the list is empty, so the wait
        // keeps retrying.
        if (app.getSession().getUserId() == null) {
            return names;
        }
        // The cursor is closed by try-with-resources even when reading a row fails.
        try (Cursor c = EnterpriseUser.getAll(app, filter)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex("name")));
            }
        }
        return names;
    }
}
