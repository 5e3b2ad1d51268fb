/*
 * Shows the support screen, with rows that open a help page, start a support email, open a bug
 * report dialog or list the legal pages, plus the app's version label. onCreate wires each row to
 * its action, starts a background refresh of user and enterprise settings, and fills in the
 * version. While the screen is resumed, each "Enterprise.UPDATE" event rebinds it. A bug report is
 * sent from a worker thread, and a toast is posted back on the UI thread once the send succeeds.
 */
package com.tornetor.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tornetor.BugReportDialogFragment;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.models.BugReport;
import com.tornetor.net.BaseCallback;

import org.json.JSONObject;

import retrofit.client.Response;

public class SupportSettingsActivity extends BaseLoggedInActivity implements BugReportDialogFragment.BugReportListener {

  public static final String TAG = SupportSettingsActivity.class.getSimpleName();

  /**
   * Bundle key for pending bug text; the TAG prefix keeps it from clashing with keys used by other
   * screens.
   */
  public static final String BUG_TEXT = TAG + ".bugText";

  private View mFaqSection;
  private View mEmailSection;
  private View mBugReportSection;
  private View mTopBackButton;
  private View mLegal;
  private TextView mVersion;

  /**
   * onSaveInstanceState writes bugText into the saved state only while this is true.
   */
  private boolean isReportingABug = false;
  private String bugText = null;


  /**
   * Static launcher that needs no extras; the screen works only from the logged-in state set up by
   * the base class.
   */
  public static void start(Context from) {
    Intent intent = new Intent(from, SupportSettingsActivity.class);
    from.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_support_settings);

    mTopBackButton = findViewById(R.id.top_back_button);
    mFaqSection = findViewById(R.id.faqs_section);
    mEmailSection = findViewById(R.id.email_section);
    mBugReportSection = findViewById(R.id.report_bug_section);
    mVersion = (TextView)findViewById(R.id.version);
    mLegal = findViewById(R.id.legal_section);

    mFaqSection.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openFaqs();
      }
    });

    mEmailSection.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        emailSupport(userSettings);
      }
    });

    mBugReportSection.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onReportABug();
      }
    });

    mLegal.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showLegal();
      }
    });

    mTopBackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickBack();
      }
    });

    // The refresh calls run on a named worker thread so onCreate is not held up by them; bindData
    // below runs at once and does not wait for them.
    new Thread(new Runnable() {
      @Override
      public void run() {
        userSettings.refresh();
        enterprise.refresh();
      }
    }, TAG + ".refresh").start();

    bindData();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Registered in onResume and removed in onPause, so updates rebind only while the screen is
    // visible, and each registration is matched by one off call.
    on("Enterprise.UPDATE", new Events.Receiver() {
      @Override
      public void onReceive(JSONObject data) {
        bindData();
      }
    });
  }

  @Override
  protected void onPause() {
    off("Enterprise.UPDATE");

    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (isReportingABug) {
      outState.putString(BUG_TEXT, bugText);
    }

    super.onSaveInstanceState(outState);
  }

  /**
   * Shows "versionName (versionCode)", for example versionName 2.3.1 and versionCode 47 give
   * "2.3.1 (47)". If the package lookup throws NameNotFoundException, the label keeps whatever
   * text it already had.
   */
  public void bindData() {
    try {
      mVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " (" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")");
    } catch (PackageManager.NameNotFoundException ignored) {
    }
  }

  /**
   * The tag string lets the fragment manager find this dialog by name.
   */
  private void onReportABug() {
    BugReportDialogFragment frag = new BugReportDialogFragment();
    frag.show(getSupportFragmentManager(), "SupportSettingsActivity.bugReportDialogFragment");
  }

  /**
   * Builds a report from the reason plus the API service, settings and logger, then sends it on a
   * new thread. Only success is overridden, so failures go through BaseCallback's own handling.
   * The toast is posted with runOnUiThread because the callback is not guaranteed to run on the
   * main thread.
   */
  public void handleBugReport(final String reason) {
    final BugReport report = new BugReport(reason, torneTorApiService, userSettings, logger);

    new Thread(new Runnable() {
      @Override
      public void run() {
        report.send(new BaseCallback(SupportSettingsActivity.this, userSettings) {
          @Override
          public void success(JsonObject jsonObject, Response response) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(SupportSettingsActivity.this, getString(R.string.bug_report_sent), Toast.LENGTH_LONG).show();
              }
            });
          }
        });
      }
    }).start();
  }

  /**
   * ACTION_VIEW lets the system pick an app for the help page; if no app can handle it,
   * startActivity throws ActivityNotFoundException.
   */
  private void openFaqs() {
    Intent defineIntent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("http://help.example/customer/portal/topics/639386-android-app"));
    startActivity(defineIntent);
  }

  /**
   * Two-item chooser where index 0 opens the terms page and index 1 opens the privacy page. The
   * dialog is kept in the inherited mDialog, and styleDialog runs after show() so the styling is
   * applied to the dialog already on screen.
   */
  private void showLegal() {
    final CharSequence[] items = new CharSequence[2];
    items[0] = getString(R.string.settings_support_terms);
    items[1] = getString(R.string.settings_support_privacy);

    mDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
    .setTitle(getString(R.string.settings_support_legal))
    .setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        if (item == 0) {
          Intent term = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://www.company.example/terms"));
          startActivity(term);
        } else if (item == 1) {
          Intent term = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://www.company.example/privacy"));
          startActivity(term);
        } else {
          clearDialog();
        }
      }
    })
    .show();

    styleDialog();
  }

}
