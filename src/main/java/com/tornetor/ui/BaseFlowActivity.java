/*
 * Serves as the base activity for the app's flow screens, with its four injected fields set by
 * BaseFlowActivity_MembersInjector. While resumed it listens for UserSession.UPDATE events and
 * sends the user to NavActivity or InitialActivity through checkSession; onPause removes both the
 * listener and the dialog. Every dialog it shows is kept in the public mDialog, which the
 * persistent dialogs and presenters also assign and clear, so showing a new dialog first dismisses
 * the old one. Error and email helpers build support messages with the user's account details.
 */
package com.tornetor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.apptentive.android.sdk.Apptentive;
import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.activities.InitialActivity;
import com.tornetor.models.UserSession;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.ui.loggedout.LoggedOutFlowActivity;

import java.util.Iterator;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseFlowActivity extends AppCompatActivity {
    private static String TAG = "BaseFlowActivity";
    @Inject
    Application application;
    @Inject
    Logger logger;
    @Inject
    UserSession userSession;
    @Inject
    TorneTorApiService torneTorApiService;

    public AlertDialog mDialog;

    private boolean mIsShowing;

    @Override
    protected void onStart() {
        super.onStart();
        // Apptentive is started here and stopped in onStop, in step with the activity.
        Apptentive.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume and removed in onPause, so session changes redirect only an
        // activity that is resumed.
        Events.on(this, "UserSession.UPDATE", new Events.Receiver(){
            @Override
            public void onReceive(JSONObject event) {
                checkSession();
            }
        });

        // True only between onResume and onPause.
        mIsShowing = true;
    }

    @Override
    protected void onPause() {
        // Dismiss before pausing. mDialog is nulled here as well.
        clearDialog();
        mDialog = null;
        mIsShowing = false;

        Events.off(this, "UserSession.UPDATE");

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Apptentive.onStop(this);
    }

    /**
     * mDialog may have been set by a persistent dialog or a presenter; this dismisses that one
     * too.
     */
    public void clearDialog() {
        // Dismisses any current dialog, whether or not the activity is resumed.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * The old dialog is dismissed first, and none is shown once the activity is finishing; the
     * progress dialog is indeterminate and cancelable.
     */
    public void showLoading(String title) {
        clearDialog();

        if (!this.isFinishing()) {
            mDialog = ProgressDialog.show(this, title, "Loading...", true, true);
        }
    }

    /**
     * OK closes the alert and the second button opens the support email; user may be null, and
     * then that email carries only the user id.
     */
    public void showError(String title, CharSequence text, final UserSettings user) {
        if (!this.isFinishing()) {
            clearDialog();

            // Attempt to do some parsing if the text is a JSON object
            if (text instanceof String) {
                try {
                    JSONObject json = new JSONObject((String) text);
                    Iterator keys = json.keys();
                    String formatted = "";

                    // For each key the first element of an array value is shown, else the value as
                    // text; e.g. {"email":["taken","bad"],"code":5} gives the lines "email: taken"
                    // and "code: 5".
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        formatted += key + ": ";

                        try {
                            JSONArray arr = json.getJSONArray(key);
                            formatted += arr.getString(0);
                        } catch (JSONException e1) {
                            // Reached when the value is not an array or the array is empty;
                            // getString then gives the whole value as text.
                            formatted += json.getString(key);
                        }

                        formatted += "\n";
                    }

                    text = formatted;
                } catch(JSONException e2) {
                    // Not JSON; show the text as is
                }
            }

            mDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                    .setTitle(title)
                    .setMessage(text)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_email_support), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            emailSupport(user, null);
                        }
                    })
                    .show();
        }
    }

    /**
     * Opens an email chooser to the support address; the body starts with two blank lines, then
     * the user id and, when user is given, name, join date and plan. A null subject becomes
     * "Android Support".
     */
    protected void emailSupport(UserSettings user, String subject) {
        String email = getResources().getString(R.string.description_email);
        String text = "\n\n";
        text += "User ID: " + userSession.getUserId() + "\n";
        if (user != null) {
            text += "Name: " + user.getName() + "\n";
            text += "Date Joined: " + user.getMonthStart() + "\n";
            text += "Plan: " + user.getPlanName() + "\n";
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/html");
        i.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "Android Support" : subject);
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(i, "Send Email"));
    }

    /**
     * Same body as emailSupport, sent to the billing address with a fixed subject.
     */
    protected void emailBilling(UserSettings user) {
        String email = getResources().getString(R.string.billing_email);
        String text = "\n\n";
        text += "User ID: " + userSession.getUserId() + "\n";
        if (user != null) {
            text += "Name: " + user.getName() + "\n";
            text += "Date Joined: " + user.getMonthStart() + "\n";
            text += "Plan: " + user.getPlanName() + "\n";
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/html");
        i.putExtra(Intent.EXTRA_SUBJECT, "Billing Support - Account Downgraded Failed Payment");
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(i, "Send Email"));
    }

    /**
     * LOGGED_IN goes to NavActivity; LOGGED_OUT goes to InitialActivity unless this is already a
     * LoggedOutFlowActivity; any other state changes nothing.
     */
    public void checkSession() {
        logger.logD("UserSession", "Checking Session State");

        Class next = null;
        switch(userSession.getState()) {
            case LOGGED_IN:
                next = NavActivity.class;
                break;
            case LOGGED_OUT:
                if (!(this instanceof LoggedOutFlowActivity)) {
                    next = InitialActivity.class;
                }
        }

        // Nothing happens when the target is this activity's own class; otherwise the task is
        // cleared so the target becomes its only activity, and this one finishes.
        if (next != null && next != getClass()) {
            Intent i = new Intent(this, next);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    }
}
