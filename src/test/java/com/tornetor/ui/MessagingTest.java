/*
 * Robolectric tests for the inbox and the message thread, covering reading, sending, per-message
 * and per-thread context actions, attachments from the file picker and the camera, and voicemail
 * playback. Each test logs in, lets openThread tap an inbox row and wait for the thread's list,
 * then checks the views along with the JSON the test server holds. The static helpers at the end
 * lay a RecyclerView out at a fixed size before reading its children, because rows are bound only
 * by layout; row, names and texts all depend on that. Server state is read by walking the user
 * object's threads, messages and contacts arrays by id.
 */
package com.tornetor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.services.SyncService;
import com.tornetor.widgets.AudioPlayerWidget;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Several helpers below are public static, so other tests in the package can call them.
 */
public class MessagingTest extends StandInTestCase {

    @Test
    public void inboxNewestFirstOpenThreadShowsMessagesInOrderAndReadsThem() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        RecyclerView inbox = nav.findViewById(R.id.list);
        waitFor("the inbox", () -> row(inbox, "Brenda Lopez") != null);
        // The inbox lists threads newest first.
        assertEquals(List.of("Carlos Diaz", "Maria Chen", "Brenda Lopez"), names(inbox));
        // An unread thread shows the unread icon and a replied thread the reply icon.
        assertEquals(R.drawable.ic_unread, icon(row(inbox, "Brenda Lopez")));
        assertEquals(R.drawable.ic_reply, icon(row(inbox, "Carlos Diaz")));

        RecyclerView messages = openThread(nav, "Brenda Lopez");
        waitFor("the thread's messages", () -> texts(messages).size() == 3);
        assertEquals(List.of("Hi, are you open Saturday?", "Yes, 9 to 5.", "Great, see you then!"), texts(messages));
        // Message 503 is the last in thread 401; opening the thread marks it read on the server.
        JsonObject last = message(server.user("alice"), "401", "503");
        waitFor("message 503 read on the server", () -> !last.get("unread").getAsBoolean());

        // Back on the inbox, its sync brings the thread from the server as read.
        AtomicBoolean synced = new AtomicBoolean();
        // The receiver is registered before going back, so the sync-complete event cannot be
        // missed.
        Events.on(this, SyncService.SYNC_INBOX_COMPLETE, new Events.Receiver() {
            @Override
            public void onReceive(JSONObject e) {
                synced.set(true);
            }
        });
        nav.onBackPressed();
        waitFor("the inbox sync", synced::get);
        // The condition is already true; the wait is used only to let pending UI work run before
        // the icon is read.
        waitFor("the inbox rebound", () -> true);
        // 0 means the icon is hidden, so the thread now counts as read.
        assertEquals(0, icon(row(nav.findViewById(R.id.list), "Brenda Lopez")));
    }

    @Test
    public void sendTextShowsPendingPostsItAndInboxShowsItLastButEmptyIsRefused() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        RecyclerView messages = openThread(nav, "Brenda Lopez");
        waitFor("the thread's messages", () -> texts(messages).size() == 3);
        // With an empty box the send still reaches the server, whose refusal the app shows in a
        // dialog.
        nav.findViewById(R.id.send_button).performClick();
        waitFor("the server's refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The pending row added for the refused send disappears, and the server's last message is
        // unchanged.
        waitFor("the pending row gone", () -> texts(messages).size() == 3);
        assertEquals("Great, see you then!", lastText(server.user("alice"), "401"));

        ((EditText) nav.findViewById(R.id.message_edit_text)).setText("See you at 10");
        nav.findViewById(R.id.send_button).performClick();
        layout(messages);
        // Right after the tap, before any answer, the new message is the fourth row, drawn in
        // medium gray as pending, and the edit box is already cleared.
        TextView pending = messages.getChildAt(3).findViewById(R.id.text);
        assertEquals("See you at 10", pending.getText().toString());
        assertEquals(app.getColor(R.color.medium_gray), pending.getCurrentTextColor());
        assertEquals("", ((EditText) nav.findViewById(R.id.message_edit_text)).getText().toString());
        // The server stores the sent text with a trailing newline.
        waitFor("the message stored in thread 401", () -> lastText(server.user("alice"), "401").equals("See you at 10\n"));
        // The post addresses the thread's contact, 201.
        assertTrue(server.lastBody("POST /api/v1/messages/").contains("\"contacts\":[\"201\"]"));

        nav.onBackPressed();
        RecyclerView inbox = nav.findViewById(R.id.list);
        // The preview text is trimmed before comparing.
        waitFor("the inbox's last message", () -> row(inbox, "Brenda Lopez") != null
                && ((TextView) row(inbox, "Brenda Lopez").findViewById(R.id.message)).getText().toString().trim().equals("See you at 10"));
        // Sending moves the thread to the top of the inbox.
        assertEquals("Brenda Lopez", names(inbox).get(0));
    }

    @Test
    public void messageActionsDeleteCopyAndForward() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        RecyclerView messages = openThread(nav, "Brenda Lopez");
        waitFor("the thread's messages", () -> texts(messages).size() == 3);

        // A long press opens the context menu for that row, and onContextItemSelected then acts on
        // it; index 1 is the second message.
        messages.getChildAt(1).performLongClick();
        assertTrue(nav.onContextItemSelected(new RoboMenuItem(R.id.menu_copy)));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Yes, 9 to 5.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Deleting the first message removes it from the list and flags it deleted on the server.
        messages.getChildAt(0).performLongClick();
        nav.onContextItemSelected(new RoboMenuItem(R.id.menu_delete));
        waitFor("the deleted message gone", () -> texts(messages).size() == 2);
        assertEquals(List.of("Yes, 9 to 5.", "Great, see you then!"), texts(messages));
        assertTrue(message(server.user("alice"), "401", "501").get("deleted").getAsBoolean());

        // After the delete, index 1 is the last message.
        messages.getChildAt(1).performLongClick();
        nav.onContextItemSelected(new RoboMenuItem(R.id.menu_forward));
        // Forward opens the compose screen with the message's text already in the edit box.
        waitFor("the compose screen", () -> nav.findViewById(R.id.recipients) != null);
        assertEquals("Great, see you then!", ((EditText) nav.findViewById(R.id.message_edit_text)).getText().toString());
    }

    @Test
    public void attachPhotoFromGalleryUploadsSendsAndOpensIt() throws Exception {
        NavActivity nav = logIn("alice", "alice-pass-1");
        RecyclerView messages = openThread(nav, "Carlos Diaz");
        waitFor("the thread's messages", () -> texts(messages).size() == 3);
        ((EditText) nav.findViewById(R.id.message_edit_text)).setText("New one");
        // The space in the file name is dropped later: the upload and the saved copy are both
        // named brokenpart.png.
        File photo = new File(app.getCacheDir(), "broken part.png");
        Files.write(photo.toPath(), PNG);

        // Attaching first asks for a permission, which the test grants by hand; the chooser dialog
        // then offers a file button.
        nav.findViewById(R.id.attach_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(nav).getLastRequestedPermission();
        nav.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.file_button).performClick();
        // The file button starts ACTION_GET_CONTENT for a result, and the test answers with the
        // file's Uri as if it had been picked.
        Intent picker = shadowOf(nav).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(nav).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The stored text is the typed text, a blank line, then a "File:" line with the uploaded
        // link.
        waitFor("the message stored with its file", () -> lastText(server.user("alice"), "403").startsWith("New one\n\nFile: http://sh.gl/"));
        // Index 2 in threads is thread 403, and the new message is its fourth, at index 3.
        JsonObject attachment = server.user("alice").getAsJsonArray("threads").get(2).getAsJsonObject().getAsJsonArray("messages")
                .get(3).getAsJsonObject().getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals("image/png", attachment.get("mimetype").getAsString());
        // The upload request carries the cleaned file name.
        assertTrue(server.requests().contains("POST /api/store/S3?key=standin&filename=brokenpart.png"));

        // Once sent, row 3 shows the typed text and a visible image view.
        waitFor("the sent message with its image", () -> texts(messages).size() == 4 && texts(messages).get(3).equals("New one")
                && messages.getChildAt(3).findViewById(R.id.image).getVisibility() == View.VISIBLE);
        messages.getChildAt(3).findViewById(R.id.image).performClick();
        List<Intent> started = new ArrayList<>();
        // The click may start more than one activity, so every started intent is drained into
        // started until one with ACTION_VIEW shows up.
        waitFor("the viewer", () -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(next);
            }
            return started.stream().anyMatch(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        });
        Intent view = started.stream().filter(intent -> Intent.ACTION_VIEW.equals(intent.getAction())).findFirst().get();
        // The viewer gets a FileProvider content Uri for a copy under files/attachments named
        // "attachment" plus the cleaned name, and the copy holds the same bytes as the picked
        // file.
        assertEquals("content://com.tornetor.fileprovider/attachments/attachmentbrokenpart.png", view.getData().toString());
        assertArrayEquals(PNG, Files.readAllBytes(new File(app.getFilesDir(), "attachments/attachmentbrokenpart.png").toPath()));
    }

    @Test
    public void inboxRowActionsDeleteBlockAndCall() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        RecyclerView inbox = nav.findViewById(R.id.list);
        waitFor("the inbox", () -> row(inbox, "Brenda Lopez") != null);

        row(inbox, "Brenda Lopez").performLongClick();
        // Deleting a thread removes its row and flags the first thread on the server as deleted.
        assertTrue(nav.onContextItemSelected(new RoboMenuItem(R.id.menu_delete)));
        waitFor("the deleted thread gone", () -> inbox.getAdapter().getItemCount() == 2 && row(inbox, "Brenda Lopez") == null);
        assertTrue(server.user("alice").getAsJsonArray("threads").get(0).getAsJsonObject().get("deleted").getAsBoolean());

        row(inbox, "Carlos Diaz").performLongClick();
        nav.onContextItemSelected(new RoboMenuItem(R.id.menu_block));
        // Block sets the contact's screened flag on the server.
        waitFor("the contact blocked on the server", () -> contact(server.user("alice"), "202").get("screened").getAsBoolean());

        row(inbox, "Maria Chen").performLongClick();
        // Call opens the keypad with the contact's number formatted.
        nav.onContextItemSelected(new RoboMenuItem(R.id.menu_call));
        waitFor("the keypad", () -> nav.findViewById(R.id.keypad) != null);
        assertEquals("(555) 555-0204", ((TextView) nav.findViewById(R.id.number)).getText().toString());
    }

    @Test
    public void voicemailPlaysFromServerAndMissedCallCallsBack() throws Exception {
        NavActivity nav = logIn("alice", "alice-pass-1");
        RecyclerView messages = openThread(nav, "Maria Chen");
        waitFor("the thread's messages", () -> texts(messages).size() == 3);
        assertEquals("Hi, it's Maria. Please call me back about the invoice.", texts(messages).get(1).trim());

        // The platform's media player reads the audio the server serves.
        String url = server.url() + "/api/file/vm-512";
        // The audio is fetched here only to learn its length.
        byte[] wav;
        try (InputStream in = new URL(url).openStream()) {
            wav = in.readAllBytes();
        }
        // The shadow player is given the URL's info, with a duration of (bytes − 44) / 16 and no
        // preparation delay: a 16044-byte file gives (16044 − 44) / 16 = 1000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo((wav.length - 44) / 16, 0));
        View play = messages.getChildAt(1).findViewById(R.id.play_button);
        // The widget's private player is read by reflection so its state can be checked after
        // leaving the thread.
        MediaPlayer player = (MediaPlayer) field(AudioPlayerWidget.class, "mMediaPlayer")
                .get(messages.getChildAt(1).findViewById(R.id.audio_player));
        play.performClick();
        // Playing swaps the button's image to the pause drawable.
        waitFor("the voicemail playing", () -> shadowOf(play.findViewById(R.id.play_image).getBackground()).getCreatedFromResId()
                == R.drawable.ic_pause);

        ((View) messages.getChildAt(0).findViewById(R.id.message).getParent()).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Missed call from Maria Chen", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the keypad", () -> nav.findViewById(R.id.keypad) != null);
        assertEquals("(555) 555-0204", ((TextView) nav.findViewById(R.id.number)).getText().toString());
        // The thread's player, left with its track, let go of it.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
    }

    @Test
    public void attachPhotoFromCameraUploadsAndSendsIt() throws Exception {
        NavActivity nav = logIn("alice", "alice-pass-1");
        RecyclerView messages = openThread(nav, "Carlos Diaz");
        waitFor("the thread's messages", () -> texts(messages).size() == 3);
        // The device has shared storage with a Pictures folder, and a camera app.
        Path storage = Files.createDirectories(app.getCacheDir().toPath().resolve("storage"));
        Files.createDirectories(storage.resolve(Environment.DIRECTORY_PICTURES));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // The camera feature plus an activity that resolves ACTION_IMAGE_CAPTURE make the attach
        // dialog offer its camera button.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        nav.findViewById(R.id.attach_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(nav).getLastRequestedPermission();
        nav.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.camera_image_button).performClick();
        // The capture intent carries EXTRA_OUTPUT for a file the app has already made in Pictures;
        // the test writes the photo into the first file there, as a camera app would.
        Intent capture = shadowOf(nav).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File[] shots = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        Files.write(shots[0].toPath(), PNG);
        // The result has no data, so the app must read the photo from the output file.
        shadowOf(nav).receiveResult(capture, Activity.RESULT_OK, null);

        // With nothing typed, the stored text starts with the blank line before the "File:" line.
        waitFor("the photo stored with the message", () -> lastText(server.user("alice"), "403").startsWith("\n\nFile: http://sh.gl/"));
        assertTrue(output.toString().startsWith("content://com.tornetor.fileprovider/pictures/image"));
    }

    // ----- helpers -----

    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAG0lEQVR4XmPQ6w7///8/JsmAVRRIMmAVHWgdAKEWgaFkHIJiAAAAAElFTkSuQmCC");

    /** Taps the inbox row with this title and returns the thread's message list. */
    public static RecyclerView openThread(NavActivity nav, String title) {
        // Returns once the message list exists; callers still wait for its rows to be bound.
        RecyclerView inbox = nav.findViewById(R.id.list);
        waitFor("the inbox row " + title, () -> row(inbox, title) != null);
        row(inbox, title).performClick();
        waitFor("the thread screen", () -> nav.findViewById(R.id.messages_list) != null);
        return nav.findViewById(R.id.messages_list);
    }

    public static View row(RecyclerView list, String title) {
        // Finds rows by their R.id.name text view.
        return row(list, R.id.name, title);
    }

    /** The list row whose text view of this id shows the title. */
    public static View row(RecyclerView list, int nameId, String title) {
        // Children exist only after layout, so the list is laid out before the search.
        layout(list);
        // Only children that fit in the 4000-pixel layout are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(nameId);
            if (name != null && title.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // null stands for no such row, which tests use to check that a row is gone.
        return null;
    }

    /** Lays the list out, so its rows are bound. */
    public static void layout(RecyclerView list) {
        // An exact 480 by 4000 measure gives the list the same size whatever the window, tall
        // enough for all of a test's rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    /** The inbox row titles, top first. */
    static List<String> names(RecyclerView inbox) {
        layout(inbox);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < inbox.getChildCount(); i++) {
            names.add(((TextView) inbox.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** The drawable an inbox row's icon shows, 0 when hidden. */
    static int icon(View row) {
        ImageView icon = row.findViewById(R.id.icon);
        // The resource id is read from Robolectric's drawable shadow.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    /** The texts of a thread's message bubbles, top first. */
    public static List<String> texts(RecyclerView list) {
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text);
            // Rows without a text view count as empty strings, so list indexes stay equal to child
            // positions.
            texts.add(text == null ? "" : text.getText().toString());
        }
        return texts;
    }

    /** The text of the last message the server holds in the user's thread. */
    public static String lastText(JsonObject user, String threadId) {
        for (var t : user.getAsJsonArray("threads")) {
            if (t.getAsJsonObject().get("id").getAsString().equals(threadId)) {
                var list = t.getAsJsonObject().getAsJsonArray("messages");
                // Gives the last element of the matching thread's messages; a thread with no
                // messages would make get(-1) throw.
                return list.get(list.size() - 1).getAsJsonObject().get("text").getAsString();
            }
        }
        // null when no thread has this id.
        return null;
    }

    public static JsonObject contact(JsonObject user, String id) {
        // A linear search by id; null when no contact matches.
        for (var c : user.getAsJsonArray("contacts")) {
            if (c.getAsJsonObject().get("id").getAsString().equals(id)) return c.getAsJsonObject();
        }
        return null;
    }

    public static JsonObject message(JsonObject user, String threadId, String messageId) {
        // Messages are searched only inside the thread with this id; null when either id isn't
        // found.
        for (var t : user.getAsJsonArray("threads")) {
            if (t.getAsJsonObject().get("id").getAsString().equals(threadId)) {
                for (var m : t.getAsJsonObject().getAsJsonArray("messages")) {
                    if (m.getAsJsonObject().get("id").getAsString().equals(messageId)) return m.getAsJsonObject();
                }
            }
        }
        return null;
    }
}
