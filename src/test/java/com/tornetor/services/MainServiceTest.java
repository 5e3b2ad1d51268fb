/*
 * Plants old files and databases, logs in, and waits for the first housekeeping run to delete some
 * of them. The databases are named "tornetor" plus a user id; the logged-in user's own,
 * tornetor101, must survive.
 */
package com.tornetor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tornetor.StandInTestCase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** MainService's hourly housekeeping, whose first run comes 5 s after the service starts. */
public class MainServiceTest extends StandInTestCase {
    /**
     * One day in milliseconds, 86,400,000; the long literal makes the product and the ages built
     * from it long values.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void housekeepingPrunesOldAttachmentsCacheAndOtherUsersDatabases() throws Exception {
        // Left on the device by earlier use: downloaded attachments, a cached file, and the
        // databases of eight users who logged in before, 908 the longest ago.
        File attachments = new File(app.getFilesDir(), "attachments");
        attachments.mkdirs();
        File old = new File(attachments, "attachmentinvoice.pdf");
        File recent = new File(attachments, "attachmentphoto.png");
        File cached = new File(app.getCacheDir(), "thumbnail");
        for (File file : new File[] {old, recent, cached}) {
            file.createNewFile();
        }
        old.setLastModified(System.currentTimeMillis() - 2 * DAY);
        cached.setLastModified(System.currentTimeMillis() - 8 * DAY);
        for (int user = 901; user <= 908; user++) {
            app.openOrCreateDatabase("tornetor" + user, 0, null).close();
            // Each database is aged (user - 870) days, so 901 is 31 days old and 908 is 38.
            app.getDatabasePath("tornetor" + user).setLastModified(System.currentTimeMillis() - (user - 870) * DAY);
        }

        logIn("alice", "alice-pass-1");

        // The wait ends once the two-day-old attachment is gone and five of the eight databases
        // remain.
        waitFor("the first housekeeping run", () -> !old.exists() && otherUsersDatabases().size() == 5);
        assertTrue(recent.exists());
        assertFalse(cached.exists());
        // The kept five are the newest, 31 to 35 days old; 906 to 908, at 36 to 38 days, are
        // removed.
        assertEquals(Arrays.asList("tornetor901", "tornetor902", "tornetor903", "tornetor904", "tornetor905"),
                otherUsersDatabases());
        assertTrue(Arrays.asList(app.databaseList()).contains("tornetor101"));
    }

    private List<String> otherUsersDatabases() {
        List<String> names = new ArrayList<>();
        for (String name : app.databaseList()) {
            // Journal files listed beside a database are left out, so each database counts once.
            if (name.startsWith("tornetor90") && !name.endsWith("journal")) {
                names.add(name);
            }
        }
        // Sorted so the comparison with the expected list does not depend on listing order.
        Collections.sort(names);
        return names;
    }
}
