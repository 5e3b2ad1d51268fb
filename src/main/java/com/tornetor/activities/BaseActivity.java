/*
 * Shared base for the app's activities. onCreate builds a Dagger component around the activity and
 * injects the logger, session, API service and app info, so subclasses may use those fields only
 * after super.onCreate. While resumed, it listens for "UserSession.UPDATE" and calls checkSession,
 * which moves the user to the main or initial screen according to session state. At most one
 * dialog is tracked in mDialog: each show method clears the previous one first, and finish and
 * onDestroy dismiss it. It also turns error JSON or API responses into a dialog or toast, and runs
 * background JSON work through JsonLoader with a timeout.
 */
package com.tornetor.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.apptentive.android.sdk.Apptentive;
import com.tornetor.Application;
import com.tornetor.ApplicationComponent;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.models.AppInfo;
import com.tornetor.models.UserSession;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.ApiResponse;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.ui.NavActivity;
import com.tornetor.util.AndroidUtils;

import java.util.Iterator;
import java.util.concurrent.ScheduledFuture;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends FragmentActivity {
    /**
     * Event name built from the class's simple name, giving "BaseActivity.CONTACT_CHANGE".
     */
    public static final String CONTACT_CHANGE =
            BaseActivity.class.getSimpleName() + ".CONTACT_CHANGE";
    public static String TAG = "BaseActivity";

    @Inject Logger logger;
    @Inject Application application;
    /**
     * Resolves to this same activity, supplied by BaseActivityModule.
     */
    @Inject BaseActivity baseActivity;
    @Inject UserSession userSession;
    @Inject TorneTorApiService torneTorApiService;
    @Inject AppInfo appInfo;


    /**
     * Built once per onCreate, so each activity instance gets its own activity-scoped objects.
     */
    BaseActivityComponent baseActivityComponent;

    /**
     * The single dialog this activity owns. showLoading, showError and showMessage store the
     * dialog they show here so that clearDialog can dismiss it.
     */
    public AlertDialog mDialog;
    private Runnable mCleaner;
    /**
     * True between onResume and onPause.
     */
    private boolean mIsShowing;

    /**
     * Next loader id. runLoader post-increments it, so loaders get ids 0, 1, 2 and so on.
     */
    private int mLastLoaderId = 0;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        ApplicationComponent applicationComponent =
                ((Application) getApplication()).getComponent();
        // The module wraps this activity, and that activity is what the injected baseActivity
        // field receives.
        baseActivityComponent = DaggerBaseActivityComponent.builder()
                .applicationComponent(applicationComponent)
                .baseActivityModule(new BaseActivityModule(this))
                .build();
        // Fills the @Inject fields; nothing that reads them may run before this line.
        baseActivityComponent.inject(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Notify Apptentive that the activity has started.
        Apptentive.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Notify Apptentive that the activity has stopped.
        Apptentive.onStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsShowing = true;
        // Registered on each resume and removed in onPause, so session updates reach checkSession
        // only while the activity is in the foreground.
        on("UserSession.UPDATE", new Events.Receiver() {
            @Override public void onReceive(JSONObject message) {
                checkSession();
            }
        });
    }

    @Override
    protected void onPause() {
        // The dialog reference is kept; onDestroy dismisses it if the activity goes away first.
        mIsShowing = false;
        off("UserSession.UPDATE");

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a shown dialog from outliving the activity's window.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Recolors the platform alert's title and divider in tornetor_green, looking the views up by
     * their platform resource names. The null checks skip any view that is not found. It needs a
     * dialog that is already shown, which is why callers invoke it after show().
     */
    public void styleDialog() {
        if (mDialog != null) {
            int dividerId = Resources.getSystem().getIdentifier("titleDivider", "id", "android");
            int alertTitle = Resources.getSystem().getIdentifier("alertTitle", "id", "android");
            View divider = mDialog.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundResource(R.color.tornetor_green);
            }
            TextView text = (TextView) mDialog.findViewById(alertTitle);
            if (text != null) {
                text.setTextColor(getResources().getColor(R.color.tornetor_green));
            }
        }
    }

    /**
     * Same styling for a dialog that is not stored in mDialog; dialog must be non-null and already
     * shown.
     */
    public void styleDialog(AlertDialog dialog) {
        int dividerId = Resources.getSystem().getIdentifier("titleDivider", "id", "android");
        int alertTitle = Resources.getSystem().getIdentifier("alertTitle", "id", "android");
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundResource(R.color.tornetor_green);
        }
        TextView text = (TextView) dialog.findViewById(alertTitle);
        if (text != null) {
            text.setTextColor(getResources().getColor(R.color.tornetor_green));
        }
    }

    /**
     * Picks the screen for the current session state. LOGGED_IN goes to NavActivity, LOGGED_OUT
     * goes to InitialActivity unless this activity already is one, and any other state leaves the
     * user where they are.
     */
    public void checkSession() {
        logger.logD("UserSession", "Checking Session State");

        Class<?> activity = null;

        switch (userSession.getState()) {
            case LOGGED_IN:
                logger.log("BaseActivity.checkSession()");
                activity = NavActivity.class;
                break;
            case LOGGED_OUT:
                if (!(this instanceof InitialActivity)) {
                    activity = InitialActivity.class;
                }
                break;
        }

        // Skips the restart when the target is the current screen, for example NavActivity
        // receiving an update while the user is still logged in.
        if (activity != null && activity != this.getClass()) {
            Intent intent = new Intent(this, activity);

            // The flags clear the existing task so the target becomes its only activity, and this
            // activity finishes as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);

            finish();
        }
    }

    public void finish() {
        // Dismissing first keeps the dialog from staying attached to a finishing activity.
        clearDialog();

        super.finish();
    }

    /**
     * Default back action; AddNumberActivity's top back button calls it.
     */
    public void onClickBack() {
        finish();
    }

    /**
     * on and off both pass this activity along with the name, so an off call must use the same
     * name that was given to on.
     */
    protected void on(String name, Events.Receiver receiver) {
        Events.on(this, name, receiver);
    }

    protected void off(String name) {
        Events.off(this, name);
    }

    protected void trigger(String name, JSONObject message) {
        Events.trigger(name, message);
    }

    public void clearDialog() {
        // Dismisses any current dialog, whether or not the activity is resumed.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public void showLoading(String title) {
        // Replaces any earlier dialog. When the activity is finishing it only clears and shows
        // nothing. The progress dialog is indeterminate and cancelable.
        clearDialog();
        if (!isFinishing()) {
            mDialog = ProgressDialog.show(this, title, "Loading...", true, true);
            styleDialog();
        }
    }


    /**
     * Picks a display string from an error response, in this order: code, then data[0], when it is
     * an object, replacing resp, then "message" or "error". An array gives its first element. An
     * object gives its "message" or the value of the last key read. For example,
     * {"error":{"number":["Bad","Short"]}} gives "Bad\nShort".
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public void onError(JSONObject resp, boolean block, UserSettings userSettings) {

        // The fallback text is the whole original response, kept even when data[0] replaces resp
        // below.
        String message = resp.toString();
        int code = -1;
        if (resp.has("code")) {
            // code is read from the top-level object only, before any data replacement.
            code = resp.optInt("code");
        }

        if (resp.has("data")) {
            JSONArray data = resp.optJSONArray("data");
            if (data != null && data.length() > 0 && data.optJSONObject(0) != null) {
                resp = data.optJSONObject(0);
            }
        }

        Object json;
        json = null;
        if (resp.has("message")) {
            try {
                json = resp.get("message");
            } catch (JSONException e) {
                // Impossible condition after resp.has(x) check
            }
        }

        // Read after "message", so when both keys exist "error" wins.
        if (resp.has("error")) {
            try {
                json = resp.get("error");
            } catch (JSONException e) {
                // Impossible condition after resp.has(x) check
            }
        }

        if (json != null) {
            if (json instanceof JSONArray) {
                try {
                    message = ((JSONArray) json).get(0).toString();
                } catch (JSONException e) {
                    // Impossible condition after using native json lib
                }
            } else if (json instanceof JSONObject) {
                JSONObject error = (JSONObject) json;
                if (error.has("message")) {
                    message = error.optString("message", "Error");
                } else {
                    Iterator<String> iterator = error.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        try {
                            Object extraMessage = error.get(key);
                            if (extraMessage instanceof JSONArray) {
                                JSONArray extra = (JSONArray) extraMessage;
                                String[] tmp = new String[extra.length()];
                                for (int i = 0; i < extra.length(); i++) {
                                    tmp[i] = extra.getString(i);
                                }
                                message = TextUtils.join("\n", tmp);
                            } else {
                                message = extraMessage.toString();
                            }
                        } catch (JSONException e) {
                            // Impossible condition after loop init
                        }
                    }
                }
            } else if (json instanceof String) {
                message = (String) json;
            }
        }

        // Timeout errors are not shown
        if ("TIMEOUT".equals(message)) {
            // This check runs before the 5xx override, so a timeout stays silent whatever code
            // came with it.
            return;
        }

        // Server failures hide the parsed text: {"code":503,"error":"x"} shows this support
        // message, not "x".
        if (code >= 500) {
            message = "There was an error with TorneTor services. Please contact support";
        }

        // Applies only when code is below 500 or absent, since the 5xx text above never contains
        // this phrase.
        if (message.contains("That code is not valid")) {
            message = getString(R.string.reset_password_error);
        }

        // block chooses a modal dialog through showError; otherwise a long toast is shown on the
        // application context.
        if (block) {
            showError("Error", message, userSettings);
        } else {
            Toast
                    .makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Does nothing while finishing. A String message that parses as a JSON object is rewritten
     * into one "key: value" line per key, using an array's first element, so
     * {"number":["Bad","Short"]} becomes "number: Bad". Text that is not JSON is shown unchanged.
     */
    public void showError(String error, CharSequence message, final UserSettings userSettings) {
        if (!isFinishing()) {
            clearDialog();
            if (message instanceof String) {
                try {
                    JSONObject json = new JSONObject((String) message);
                    String tmpMessage = "";
                    for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                        String key = it.next();
                        tmpMessage += key + ": ";
                        try {
                            // Falls back to the plain value when the key does not hold an array.
                            tmpMessage += json.getJSONArray(key).getString(0);
                        } catch (JSONException e1) {
                            tmpMessage += json.getString(key);
                        }
                        tmpMessage += "\n";
                    }
                    message = tmpMessage;
                } catch (JSONException e) {
                    // Not JSON
                }
            }

            // show() both displays the dialog and returns it, so mDialog tracks it for
            // clearDialog.
            mDialog = new AlertDialog.Builder(BaseActivity.this, R.style.AlertDialogStyle)
                    .setTitle(error)
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(
                            getString(R.string.dialog_email_support),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The body starts with blank lines for the user to write in.
                                    // The user ID is always added, and the other details only when
                                    // userSettings is non-null.
                                    String text = "";
                                    text += "\n\n";
                                    text += "User ID: " + userSession.getUserId() + "\n";
                                    if (userSettings != null) {
                                        text += "Name: " + userSettings.getName() + "\n";
                                        text += "Date Joined: " + userSettings.getMonthStart() + "\n";
                                        text += "Plan: " + userSettings.getPlanName() + "\n";
                                    }
                                    Intent i = new Intent(Intent.ACTION_SEND);
                                    i.setType("text/html");
                                    i.putExtra(Intent.EXTRA_SUBJECT, "Android Support");
                                    i.putExtra(Intent.EXTRA_TEXT, text);
                                    i.putExtra(Intent.EXTRA_EMAIL,
                                            new String[] { BaseActivity.this.getResources()
                                                    .getString(R.string.description_email) });
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(Intent.createChooser(i, "Send Email"));
                                }
                            }).show();
            // Styled after show(), once the dialog's views exist.
            styleDialog();
        }
    }

    public void showMessage(String title, String message) {
        clearDialog();

        // Inflated with no parent because the builder attaches it as the dialog's view.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog, null);

        TextView titleText = (TextView) dialogView.findViewById(R.id.title);
        // A null title hides the title view rather than showing an empty one.
        if (title == null) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setText(title);
        }
        TextView body = (TextView) dialogView.findViewById(R.id.body);
        body.setText(message);

        mDialog = new AlertDialog.Builder(BaseActivity.this, R.style.AlertDialogStyle)
                .setView(dialogView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
        styleDialog();
    }

    /**
     * Runs run() on a loader thread and hands the result to onComplete on the activity. If run()
     * has not finished within the delay in milliseconds, a timer calls onComplete with
     * {"error":"TIMEOUT"} instead, and the later result is dropped.
     */
    public abstract class JsonLoader implements LoaderManager.LoaderCallbacks<JSONObject> {
        /**
         * Timeout handle; complete cancels it and then clears it.
         */
        private ScheduledFuture mTimer;
        /**
         * Guarded by the JsonLoader's own monitor. Whichever of the timer or the load result sets
         * it first is the only one that reaches onComplete.
         */
        private boolean mDone = false;

        public JsonLoader() {
            this(30000);
        }

        public JsonLoader(int delay) {
            // The timeout starts counting when the JsonLoader is constructed, not when runLoader
            // starts it.
            mTimer = Events.runDelayed(BaseActivity.this, new Runnable() {
                @Override public void run() {
                    synchronized (JsonLoader.this) {
                        if (mDone) {
                            return;
                        }
                        mDone = true;
                    }
                    JSONObject message = new JSONObject();
                    try {
                        message.put("error", "TIMEOUT");
                    } catch (JSONException e) {
                        // never happens
                    }

                    // Called outside the lock after mDone is set, so a late load result finds
                    // mDone true and is dropped.
                    onComplete(BaseActivity.this, message);
                }
            }, delay);
        }

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            return new AsyncTaskLoader<JSONObject>(BaseActivity.this) {
                // Caches the result so that a later onStartLoading delivers it without running
                // run() again.
                private JSONObject mResult;

                @Override public JSONObject loadInBackground() {
                    // Runs on the loader's background thread, with the activity as context.
                    mResult = run(BaseActivity.this);
                    return mResult;
                }

                @Override protected void onStartLoading() {
                    if (mResult != null) {
                        deliverResult(mResult);
                    } else {
                        forceLoad();
                    }
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            // Every finished load goes through complete, which decides whether to deliver the
            // result or drop it.
            complete(data);
        }

        @Override public void onLoaderReset(Loader<JSONObject> loader) { }

        private void complete(final JSONObject result) {
            synchronized (this) {
                if (mTimer != null) {
                    // false lets a timer run that has already started finish without interruption;
                    // its own mDone check under the same lock then decides the outcome.
                    mTimer.cancel(false);
                    mTimer = null;
                }
                if (!mDone) {
                    // onComplete is posted through Events.run rather than called directly. mDone
                    // is set inside the same locked block, so the timer cannot also fire it.
                    Events.run(BaseActivity.this, new Runnable() {
                        @Override public void run() {
                            onComplete(BaseActivity.this, result);
                        }
                    });
                    mDone = true;
                }
            }
        }

        public abstract JSONObject run(Context context);

        public abstract void onComplete(Context context, JSONObject result);
    }

    public Loader<JSONObject> runLoader(JsonLoader loader) {
        // A fresh id each time means restartLoader starts a new loader instead of replacing an
        // earlier one.
        return getSupportLoaderManager().restartLoader(mLastLoaderId++, null, loader);
    }

    /**
     * Unlike the showError button, this adds the user ID only when userSettings is non-null, and
     * the subject carries the app's version info.
     */
    public void emailSupport(final UserSettings userSettings) {
        String text = "";
        text += "\n\n";
        if (userSettings != null) {
            text += "User ID: " + userSession.getUserId() + "\n";
            text += "Name: " + userSettings.getName() + "\n";
            text += "Date Joined: " + userSettings.getMonthStart() + "\n";
            text += "Plan: " + userSettings.getPlanName() + "\n";
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/html");
        i.putExtra(Intent.EXTRA_SUBJECT, "Help :: Android " + AndroidUtils.getVersionInfo(this));
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.putExtra(
                Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.description_email) });
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(i, "Send Email"));
    }

    public void onApiError(ApiResponse resp, boolean block, UserSettings userSettings) {

        // Both the dialog and the toast are skipped while the activity is finishing.
        if (!isFinishing()) {
            if (block) {
                showError("Error", resp.getReason(), userSettings);
            } else {
                Toast
                        .makeText(getApplicationContext(), resp.getReason(), Toast.LENGTH_LONG)
                        .show();
            }
        }

    }
}
