/*
 * Builds and sends a bug report. The constructor composes a plain-text block of device, app and
 * plan details. send() then uploads that text, the client type, the user's description and up to
 * six log files in a single blocking API call. The logger's uploading flag is set before the
 * upload and cleared on both the success and the RetrofitError paths, before the callback runs.
 */
package com.tornetor.models;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.AndroidUtils;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class BugReport {
  private static final String TAG = "BugReport";
  private static final String CLIENT_TYPE = "android";

  private String clientInfo;
  private TorneTorApiService mTorneTorApiService;
  private String description;
  private Logger logger;

  public BugReport(String description, TorneTorApiService torneTorApiService, UserSettings userSettings, Logger logger) {
    this.description = description;
    this.logger = logger;
    // userSettings is used only to read the plan name into clientInfo; it is not kept.
    fetchClientInfo(userSettings);
    this.mTorneTorApiService = torneTorApiService;
  }

  private void fetchClientInfo(UserSettings userSettings) {
    // Each detail is one "Key: value" line ending in a newline, for example "Device Model: "
    // followed by Build.MODEL.
    StringBuilder sb = new StringBuilder();
    try {
      Context context = Application.getContext();
      sb.append("AndroidVersion: ")
          .append(Build.VERSION.RELEASE)
          .append("\n")
          .append("TorneTorVersionName: ")
          .append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
          .append("\n")
          .append("TorneTorVersionNumber: ")
          .append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode)
          .append("\n")
          .append("Device Model: ")
          .append(Build.MODEL)
          .append("\n")
          .append("Carrier: ")
          .append(AndroidUtils.getCarrier(context))
          .append("\n")
          .append("Plan: ")
          .append(userSettings.getPlanName())
          .append("\n");
    } catch (PackageManager.NameNotFoundException e) {
      // If package info cannot be read, the report keeps only what was appended so far. That text
      // ends after "TorneTorVersionName: ".
      Logger.getInstance().logW(TAG, e.toString());
    }
    // clientInfo is assigned even after the exception, holding the partial text.
    clientInfo = sb.toString();
  }

  public void send(final Callback<JsonObject> callback) {
    logger.setIsUploading(true);
    // Log files are looked up under the "log" directory inside the app's files directory.
    File dir = new File (Application.getContext().getFilesDir(), "log");

    // Each of the six files, tornetor.txt and tornetor.1.txt through tornetor.5.txt, is passed
    // only if it exists on disk; otherwise that argument is null.
    TypedFile current = (new File(dir + "/tornetor.txt").exists()) ? new TypedFile("text/plain", new File(dir + "/tornetor.txt")) : null;
    TypedFile logFile1 = (new File(dir + "/tornetor.1.txt").exists()) ? new TypedFile("text/plain", new File(dir + "/tornetor.1.txt")): null;
    TypedFile logFile2 = (new File(dir + "/tornetor.2.txt").exists()) ? new TypedFile("text/plain", new File(dir + "/tornetor.2.txt")): null;
    TypedFile logFile3 = (new File(dir + "/tornetor.3.txt").exists()) ? new TypedFile("text/plain", new File(dir + "/tornetor.3.txt")): null;
    TypedFile logFile4 = (new File(dir + "/tornetor.4.txt").exists()) ? new TypedFile("text/plain", new File(dir + "/tornetor.4.txt")): null;
    TypedFile logFile5 = (new File(dir + "/tornetor.5.txt").exists()) ? new TypedFile("text/plain", new File(dir + "/tornetor.5.txt")): null;

    try {
      // reportBug returns a Response instead of taking a callback, so this call blocks the calling
      // thread until the upload finishes or fails.
      Response response = mTorneTorApiService.reportBug(current, logFile1, logFile2, logFile3, logFile4, logFile5,
              new TypedString(CLIENT_TYPE), new TypedString(clientInfo), new TypedString(description));
      logger.setIsUploading(false);
      // Success passes a null body because only the raw Response is available.
      callback.success(null, response);
    } catch (RetrofitError e) {
      logger.setIsUploading(false);
      callback.failure(e);
    }
  }

}
