/*
 * Routes app, SDK and Retrofit log messages to several sinks chosen by level and build type. Every
 * message goes local: to logcat in debug builds, and to an slf4j file logger or, while an upload
 * is in progress, to a queue that setIsUploading(false) drains. Messages from the level-taking log
 * methods also go to Crashlytics in release builds, and are posted to Loggly on a new thread when
 * their level is at or above a stored upload level. Constructing a Logger sets the static
 * instance, which getInstance() returns, and reloads that upload level from user prefs.
 */
package com.tornetor;

import android.os.Build;
import android.util.Log;

import com.counterpath.sdk.android.log.CpcPhoneLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tornetor.net.NetworkChangeReceiver;
import com.tornetor.util.AndroidUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import javax.inject.Inject;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;

public class Logger implements CpcPhoneLogger, RestAdapter.Log {

    public static final String UPLOAD_LEVEL = "Logger.UploadLevel";
    /**
     * Static queue of lines held back while isUploading is true; setIsUploading(false) writes them
     * to the file log in insertion order.
     */
    private static LinkedBlockingQueue<LogLine> logQueue = new LinkedBlockingQueue<LogLine>();

    /**
     * App levels rise with severity, and log() compares them against uploadLevel.
     */
    public final static int VERBOSE = 0;
    public final static int DEBUG = 1;
    public final static int INFO = 2;
    public final static int WARN = 3;
    public final static int ERROR = 4;

    /**
     * CPC severities run the other way, with ERROR lowest, so the SDK callback maps them before
     * logging.
     */
    public final static int CPC_NONE = 0;
    public final static int CPC_ERROR = 1;
    public final static int CPC_WARN = 2;
    public final static int CPC_INFO = 3;
    public final static int CPC_DEBUG = 4;
    public final static int CPC_MAX = 5;

    /**
     * Static, so every instance shares it; the latest constructor or setUploadLevel() call sets
     * it.
     */
    private static int uploadLevel;
    private static boolean isUploading = false;
    private Application application;
    private String userId;
    private String enterpriseId;
    private static Logger instance;

    public final static String TAG = "Logger";

    @Inject
    public Logger(Application application) {
        this.application = application;
        uploadLevel = AndroidUtils.getIntFromUserPrefs(application, TAG, UPLOAD_LEVEL);
        // The code treats -1 as "nothing stored" and then defaults to ERROR, so only ERROR
        // messages are uploaded.
        uploadLevel = (-1 == uploadLevel ? ERROR : uploadLevel);
        // getInstance() returns null until the first Logger is constructed.
        instance = this;
    }

    public void log(int severity, String component, String module, String file, int line, String function, String message)
    {
        // CPC_NONE, CPC_MAX and unknown values keep VERBOSE; for example, CPC_WARN (2) maps to
        // WARN (3).
        int level = VERBOSE;
        switch (severity){
            case CPC_ERROR:
                level = ERROR;
                break;
            case CPC_WARN:
                level = WARN;
                break;
            case CPC_INFO:
                level = INFO;
                break;
            case CPC_DEBUG:
                level = DEBUG;
                break;
        }
        // SDK messages are logged only locally; they never reach Crashlytics or Loggly.
        String tag = component+"-"+module;
        String logMessage = file+" line "+line+" -- "+message;
        logLocally(tag, level, logMessage);
    }

    public void log(String message){
        // Retrofit output logs at DEBUG under tag "API", so it is uploaded only if uploadLevel is
        // DEBUG or VERBOSE.
        logD("API", message);
    }

    @Deprecated
    public static Logger getInstance() {
        return instance;
    }

    public void setUploadLevel(int uploadLevel) {
        Logger.uploadLevel = uploadLevel;
        AndroidUtils.saveToUserPrefs(application, TAG, UPLOAD_LEVEL, uploadLevel);
    }



    /**
     * Local logging and Crashlytics happen at every level; Loggly only at or above uploadLevel.
     * With the default ERROR (4), logW (3) stays off Loggly and logE (4) is uploaded.
     */
    public void log(String tag, String message, int level) {
        logLocally(tag, level, message);
        logToCrashlytics(message);
        if (level >= uploadLevel) {
            asyncSendToLoggly(getLogData(tag, message));
        }
    }

    public void logV(String tag, String message) {
        log(tag, message, VERBOSE);
    }

    public void logD(String tag, String message) {
        log(tag, message, DEBUG);
    }

    public void logI(String tag, String message) {
        log(tag, message, INFO);
    }

    public void logW(String tag, String message) {
        log(tag, message, Logger.WARN);
    }

    public void logE(String tag, String message) {
        log(tag, message, ERROR);
    }

    public void logEvent(String name) {
    }

    public void handleException(String tag, Throwable e, int level) {
        // log locally
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        String stacktrace = stringWriter.toString();
        // A null exception message becomes the text "null" in front of the stack trace.
        logLocally(tag, level, e.getMessage() + stacktrace);

        // send exception info to loggly
        JSONObject logmsg = getLogData(tag, null);
        try {
            logmsg.put("stacktrace", stacktrace);
            logmsg.put("exception", e.toString());
            logmsg.put("file", e.getStackTrace()[0].getClassName());
            logmsg.put("fileandlinenumber", e.getStackTrace()[0].getFileName() + " line: " + e.getStackTrace()[0].getLineNumber());
        } catch (JSONException e1) {
            logLocally("Logger", WARN, e1.getMessage());
        }

        // send exception to Crashlytics
        logToCrashlytics(tag + ": " + e.getMessage());

        // Exception reports are uploaded regardless of uploadLevel.
        asyncSendToLoggly(logmsg);
    }

    public void handleException(String tag, Throwable e) {
        handleException(tag, e, WARN);
    }

    public void handleExceptionE(String tag, Throwable e) {
        handleException(tag, e, ERROR);
    }

    private static final String LOGGLY_URL = "https://logs-01.loggly.com/inputs/" + Settings.LOGGLY_TOKEN + "/tag/android/";

    /**
     * Each call starts its own thread. Without a connection the message is dropped, not retried.
     * Failures are logged with logLocally only, so they never start another upload.
     */
    private void asyncSendToLoggly(final JSONObject logmsg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // post JSON to loggly
                HttpPost logPost;
                logPost = new HttpPost(LOGGLY_URL);
                StringEntity logmsgEntity = null;
				try {
					logmsgEntity = new StringEntity(logmsg.toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					logLocally("Logger", WARN, e.toString());
				}
                if (NetworkChangeReceiver.isConnected(application) && null != logmsgEntity) {
                    logPost.setEntity(logmsgEntity);
                    HttpClient client = new DefaultHttpClient();
                    BasicHttpContext localContext = new BasicHttpContext();
                    HttpResponse logResp = null;
					try {
						logResp = client.execute(logPost, localContext);
						 logLocally("Logger", DEBUG, "Sent to Loggly: " + logResp.getStatusLine().getStatusCode());
					} catch (ClientProtocolException e) {
						logLocally("Logger", WARN, e.toString());
					} catch (IOException e) {
						logLocally("Logger", WARN, e.toString());
					} finally {
						// Runs on success and on failure, releasing the client's connections.
						client.getConnectionManager().shutdown();
					}
                }
            }
        }).start();
    }

    private JSONObject getLogData(String tag, String message) {
        String appVersion = AndroidUtils.getVersionInfo(application);
        String carrier = AndroidUtils.getCarrier(application);
        String deviceModel = AndroidUtils.getDeviceModel();
        String osVersion = Build.VERSION.RELEASE;
        String language = Locale.getDefault().toString();
        // Reads a fixed depth in the current stack, so the reported line depends on how many
        // frames lie between the original caller and this method; calling through a different path
        // shifts it.
        String lineNumber = String.valueOf(Thread.currentThread().getStackTrace()[4].getLineNumber());
        String runtime = System.getProperty("java.vm.version");

        JSONObject logmsg = new JSONObject();
        try {
            logmsg.put("appname", "TorneTor");
            // "Logged Out" stands in for both IDs until setUserInfo() supplies them.
            logmsg.put("userid", userId != null ? userId : "Logged Out");
            logmsg.put("appversion", appVersion);
            logmsg.put("carrier", carrier);
            logmsg.put("osversion", "android " + osVersion);
            logmsg.put("file", tag);
            logmsg.put("fileandlinenumber", tag + " line: " + lineNumber);
            logmsg.put("lang", language);
            logmsg.put("device", deviceModel);
            logmsg.put("enterpriseid", enterpriseId != null ? enterpriseId : "Logged Out");
            logmsg.put("runtimeversion", runtime);
            if (null != message) {
                logmsg.put("rawlogmessage", message);
            }
        } catch (JSONException e1) {
            // don't care at this point, doubt this will throw
        }
        return logmsg;
    }

    private void logLocally(String tag, int level, String message) {
        // A null message is dropped from every local sink.
        if (null == message) {
            return;
        }
        if (Settings.DEBUG) {
            logToLogcat(level, tag, message);
        }
        // Logcat is written right away, but file writes wait in the queue during an upload.
        if (!isUploading) {
            logToFile(level, tag, message);
        } else {
            logQueue.add(new LogLine(level, tag, message));
        }
    }

    private void logToFile(int level, String tag, String message) {
        // The slf4j logger is named by the tag, and VERBOSE maps to trace.
        org.slf4j.Logger log = LoggerFactory.getLogger(tag);
        switch (level) {
            case VERBOSE:
                log.trace(message);
                break;
            case DEBUG:
                log.debug(message);
                break;
            case INFO:
                log.info(message);
                break;
            case WARN:
                log.warn(message);
            	break;
            case ERROR:
                log.error(message);
                break;
            // Levels outside VERBOSE to ERROR are not written to the file.
            default:
                break;
        }
    }

    private void logToLogcat(int level, String tag, String message) {
        switch (level) {
            case VERBOSE:
                Log.v(tag, message);
                break;
            case DEBUG:
                Log.d(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case WARN:
                Log.w(tag, message);
                break;
            case ERROR:
                Log.e(tag, message);
                break;
        }
    }

    /**
     * These IDs go into every Loggly payload built after this call.
     */
    public void setUserInfo(String userId, String enterpriseId) {
        this.userId = userId;
        this.enterpriseId = enterpriseId;
    }

    public static void logToCrashlytics(String message) {
        // Crashlytics receives breadcrumbs only in release builds.
        if (!Settings.DEBUG) {
            FirebaseCrashlytics.getInstance().log(message);
        }
    }

    public void setIsUploading(boolean uploading) {
        isUploading = uploading;
        // The flag is cleared before draining, so lines logged meanwhile go straight to the file
        // instead of the queue.
        if (!isUploading && !logQueue.isEmpty()) {
            // drain the queue so each held-back line is written only once
            LogLine logLine;
            while ((logLine = logQueue.poll()) != null) {
                logToFile(logLine.level, logLine.tag, logLine.message);
            }
        }
    }

    /**
     * Holds one held-back file-log entry until the queue is drained.
     */
    private class LogLine {
        int level;
        String tag;
        String message;

        public LogLine(int level, String tag, String message) {
            this.level = level;
            this.tag = tag;
            this.message = message;
        }
    }

}
