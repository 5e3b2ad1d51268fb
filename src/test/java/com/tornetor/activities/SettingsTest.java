/*
 * Covers the settings, profile and support screens opened from the shell's menu. It checks name
 * and avatar changes stored on the server, the password reset, the profile's usage and renewal
 * lines, bug reports, and the server-driven update prompt and log level. openFromMenu and the two
 * text helpers are shared with the other activity tests. The avatar test sets up a camera, a
 * pictures folder and the nested MediaStoreStandIn provider, then feeds the activity results back
 * by hand.
 */
package com.tornetor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.StandInTestCase;
import com.tornetor.ui.NavActivity;
import com.tornetor.ui.loggedout.LoggedOutFlowActivity;
import com.tornetor.util.AndroidUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

public class SettingsTest extends StandInTestCase {

    /** Opens a screen of the shell's options menu. */
    static <T extends Activity> T openFromMenu(NavActivity nav, int item, Class<T> type) {
        // Clicks the item through the activity's shadow, then follows to the screen it started,
        // typed as the caller expects.
        shadowOf(nav).clickMenuItem(item);
        return followTo(nav, type);
    }

    /**
     * Throws ClassCastException when the view is not a TextView, and NullPointerException when the
     * id is not in the layout.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Same read on a bare view, used for adapter rows that are not attached to an activity.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void navMenuOpensSettingsProfileAndSupport() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        SettingsActivity settings = openFromMenu(nav, R.id.nav_settings, SettingsActivity.class);
        waitFor("the name", () -> "Alice Lopez".equals(text(settings, R.id.name_tag_name)));
        // Back from settings returns to the shell, and the follow result is used to open the next
        // menu screen.
        settings.findViewById(R.id.top_back_button).performClick();
        ProfileActivity profile = openFromMenu((NavActivity) follow(settings), R.id.nav_profile, ProfileActivity.class);
        waitFor("the profile", () -> "(555) 555-0001".equals(text(profile, R.id.number)));
        profile.findViewById(R.id.top_back_button).performClick();
        SupportSettingsActivity support = openFromMenu((NavActivity) follow(profile), R.id.nav_support, SupportSettingsActivity.class);
        // The version reads as the name, then the build number in parentheses.
        assertEquals("4.5.9 (459)", text(support, R.id.version));
    }

    @Test
    public void accountNameIsStoredAndShownAfterRestart() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        SettingsActivity settings = openFromMenu(nav, R.id.nav_settings, SettingsActivity.class);
        settings.findViewById(R.id.account_section).performClick();
        AccountSettingsActivity account = followTo(settings, AccountSettingsActivity.class);
        waitFor("the username", () -> "alice".equals(text(account, R.id.username)));
        account.findViewById(R.id.account_name_section).performClick();
        ((EditText) account.mDialog.findViewById(R.id.name)).setText("Alice M. Lopez");
        account.mDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the new name", () -> "Alice M. Lopez".equals(text(account, R.id.name)));
        assertEquals("Alice M. Lopez", server.user("alice").getAsJsonObject("settings").get("name").getAsString());

        // The app closes and starts again.
        account.finish();
        settings.finish();
        nav.finish();
        follow(nav);
        // After every earlier screen has finished, a fresh launch must still show the new name.
        Activity restarted = openFromMenu((NavActivity) launch(), R.id.nav_settings, SettingsActivity.class);
        waitFor("the name after a restart", () -> "Alice M. Lopez".equals(text(restarted, R.id.name_tag_name)));
    }

    @Test
    public void changePasswordOpensResetFlowForTheUser() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        SettingsActivity settings = openFromMenu(nav, R.id.nav_settings, SettingsActivity.class);
        settings.findViewById(R.id.account_section).performClick();
        AccountSettingsActivity account = followTo(settings, AccountSettingsActivity.class);
        waitFor("the profile", () -> "alice".equals(text(account, R.id.username)));
        account.findViewById(R.id.change_password_section).performClick();
        LoggedOutFlowActivity reset = followTo(account, LoggedOutFlowActivity.class);
        waitFor("the reset screen", () -> reset.findViewById(R.id.send_reset_code) != null);
        // The reset screen is filled in with the logged-in username.
        assertEquals("alice", text(reset, R.id.username));
        reset.findViewById(R.id.send_reset_code).performClick();
        // The reset code goes to the account's email address, the first outbox recipient.
        waitFor("the reset code", () -> !server.outbox().isEmpty());
        assertEquals("alice@example.com", server.outbox().get(0)[0]);
    }

    @Test
    public void avatarFromCameraAndGalleryIsUploadedAndShownFromServerUrl() throws Exception {
        NavActivity nav = logIn("alice", "alice-pass-1");
        SettingsActivity settings = openFromMenu(nav, R.id.nav_settings, SettingsActivity.class);
        settings.findViewById(R.id.account_section).performClick();
        AccountSettingsActivity account = followTo(settings, AccountSettingsActivity.class);
        // The device has a camera app and a pictures folder.
        PackageManager pm = app.getPackageManager();
        // Registers the camera feature and an activity for ACTION_IMAGE_CAPTURE so the capture
        // intent resolves.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // Registers MediaStoreStandIn under the media store authority, so provider calls to that
        // authority reach its call method.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);

        // Choice 0 is the camera. The picture is written to the path the app passed to the
        // provider, then RESULT_OK comes back with no data intent.
        Intent capture = pickAvatar(account, 0);
        writeImage(new File(MediaStoreStandIn.scanned));
        shadowOf(account).receiveResult(capture, Activity.RESULT_OK, null);
        // The seeded URL ends in /api/file/avatar-alice, so any other ending shows that a new
        // upload was stored.
        waitFor("the camera upload", () -> !avatarUrl().endsWith("/api/file/avatar-alice"));
        String first = avatarUrl();

        File picked = new File(app.getCacheDir(), "holiday.png");
        writeImage(picked);
        // Choice 1 is the gallery, and its result carries the file URI of the picture.
        Intent chooser = pickAvatar(account, 1);
        shadowOf(account).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor("the gallery upload", () -> !first.equals(avatarUrl()));
        // Strips the server's base URL, leaving the path the profile is expected to request as
        // "GET " plus that path.
        String path = avatarUrl().substring(server.url().length());

        // The profile loads the avatar from the URL the server now gives.
        account.finish();
        settings.finish();
        ProfileActivity profile = openFromMenu((NavActivity) follow(account), R.id.nav_profile, ProfileActivity.class);
        waitFor("the avatar from the server", () -> server.requests().contains("GET " + path)
                && ((ImageView) profile.findViewById(R.id.avatar)).getDrawable() != null);
    }

    @Test
    public void profileShowsUsagePlanAndRenewal() {
        NavActivity nav = logIn("alice", "alice-pass-1");
        ProfileActivity profile = openFromMenu(nav, R.id.nav_profile, ProfileActivity.class);
        ViewGroup list = profile.findViewById(R.id.profile_list);
        waitFor("the usage", () -> list.getChildCount() == 6 && "Alice Lopez".equals(text(profile, R.id.name)));
        // Rows 0 and 1 show the message and minute counts as used "of" limit.
        assertEquals("1480 of 5000", ((TextView) list.getChildAt(0).findViewById(R.id.count)).getText().toString());
        assertEquals("312 of 2000", ((TextView) list.getChildAt(1).findViewById(R.id.count)).getText().toString());
        assertEquals("Business Plan", text(profile, R.id.modify_plan_name));
        // Billing renews on the 1st: the days left until the next 1st at midnight.
        ZonedDateTime now = ZonedDateTime.now();
        // For example, at noon on the 15th of a 30-day month, the next 1st at midnight is 15 days
        // 12 hours away, and toDays truncates that to 15.
        long days = Duration.between(now, now.toLocalDate().withDayOfMonth(1).plusMonths(1)
                .atStartOfDay(now.getZone())).toDays();
        assertEquals("Renews in " + days + " days", ((TextView) list.getChildAt(4)).getText().toString());
    }

    @Test
    public void profileOnTrialCountsDaysToTheTrialEnd() {
        // With plan id 110 and a trialEnd date, row 4 is expected to show the trial countdown
        // instead of the renewal.
        server.user("alice").getAsJsonObject("settings").getAsJsonObject("plan_usage")
                .getAsJsonObject("current_plan").addProperty("plan_id", 110);
        server.enterprise("1").addProperty("trialEnd", LocalDate.now().plusDays(10).toString());
        NavActivity nav = logIn("alice", "alice-pass-1");
        ProfileActivity profile = openFromMenu(nav, R.id.nav_profile, ProfileActivity.class);
        ViewGroup list = profile.findViewById(R.id.profile_list);
        // Midnight ten days ahead is nine days and some hours away.
        waitFor("the trial line", () -> list.getChildCount() == 6
                && "Trial ends in 9 days".equals(((TextView) list.getChildAt(4)).getText().toString()));
    }

    @Test
    public void bugReportPostsDescriptionAndLogFiles() throws Exception {
        NavActivity nav = logIn("alice", "alice-pass-1");
        SupportSettingsActivity support = openFromMenu(nav, R.id.nav_support, SupportSettingsActivity.class);
        support.findViewById(R.id.report_bug_section).performClick();
        // The dialog is built after the click, so the test polls until it exists and has its text
        // field.
        waitFor("the bug report dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.send_feedback_text) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.send_feedback_text)).setText("Calls drop after a minute");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // problemReports is absent until the first report, so has() is checked before the size.
        waitFor("the report", () -> server.data().has("problemReports") && server.data().getAsJsonArray("problemReports").size() == 1);
        JsonObject report = server.data().getAsJsonArray("problemReports").get(0).getAsJsonObject();
        assertEquals("Calls drop after a minute", report.get("description").getAsString());
        assertEquals("android", report.get("clientType").getAsString());
        // The app's own log of this run, as its logger wrote it to files/log/tornetor.txt.
        String log = report.getAsJsonObject("logs").get("log").getAsString();
        // Passing the log as the assertion message shows its full content if the check fails.
        assertTrue(log, log.contains("I/MainService: onStartCommand"));
    }

    @Test
    public void newerBuildPromptsUpdateAndServerLogLevelIsApplied() {
        // Build 460 is above the app's 459, so an update prompt is expected with a title ending in
        // the new version name.
        server.appInfo().addProperty("androidBuildNumber", 460);
        server.appInfo().addProperty("androidVersionNumber", "4.6.0");
        server.user("alice").getAsJsonObject("settings").addProperty("log_level", "D");
        logIn("alice", "alice-pass-1");
        waitFor("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith("4.6.0"));
        // The server's "D" level must end up in the user prefs as Logger.DEBUG.
        assertEquals(Logger.DEBUG, AndroidUtils.getIntFromUserPrefs(app, Logger.TAG, Logger.UPLOAD_LEVEL));
    }

    private String avatarUrl() {
        return server.user("alice").getAsJsonObject("settings").get("image").getAsString();
    }

    /** Taps the avatar, grants storage, picks the choice; returns the intent the app started. */
    private static Intent pickAvatar(AccountSettingsActivity account, int choice) {
        account.findViewById(R.id.name_tag_image).performClick();
        account.onRequestPermissionsResult(R.id.storage_permission_avatar_request,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        ShadowActivity.IntentForResult started = shadowOf(account).getNextStartedActivityForResult();
        return started.intent;
    }

    private static void writeImage(File file) throws Exception {
        // A 40×30 bitmap saved as PNG; PNG is lossless, so the quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The device's media store, as far as the camera hand-off needs it: a scanned file gets a content URI. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; the avatar test reads the last
         * argument here as the camera's output path.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * The remaining operations do nothing and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
