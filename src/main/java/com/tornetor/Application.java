/*
 * Sets up process-wide state at launch. onCreate builds the Dagger graph and injects this object's
 * fields, then asks for a fresh AppInfo. It then puts a crash logger in front of the existing
 * default uncaught-exception handler, keeps the application context in a static field, and
 * installs a cookie manager as the java.net default. Last, it applies the last saved environment
 * and loads the user session. Other code reads that state through getContext, getSession,
 * getComponent and getSystemService.
 */
package com.tornetor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.google.gson.JsonObject;
import com.tornetor.models.AppInfo;
import com.tornetor.models.UserSession;
import com.tornetor.net.KazooApi;
import com.tornetor.net.PersistentHttpCookieStore;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.EnvironmentManager;
import com.tornetor.util.EnvironmentSettings;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import javax.inject.Inject;

import mortar.MortarScope;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Application extends MultiDexApplication {
    public static final String TAG = "Application";

    @Inject
    public Logger logger;

    @Inject UserSession userSession;
    @Inject TorneTorApiService torneTorApiService;
    @Inject Application application;
    @Inject AppInfo appInfo;

    private static Context context;
    private MortarScope rootScope;
    private ApplicationComponent applicationComponent;

    @Override public void onCreate() {
        super.onCreate();

        // Sets the https.protocols system property to TLS 1.2, 1.1 and 1.0 before any request
        // below is made.
        System.setProperty("https.protocols", "TLSv1.2,TLSv1.1,TLSv1");

        // Only ever raises Settings.DEBUG for debuggable builds; nothing here lowers it.
        if (isDebug()) {
            Settings.DEBUG = true;
        }

        applicationComponent = DaggerApplicationComponent.builder()
                .applicationModule(new ApplicationModule(this))
                .build();
        // Must run before the next line, because appInfo, logger and userSession stay null until
        // inject fills them.
        applicationComponent.inject(this);
        appInfo.refresh(new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                logger.logW("Application", "AppInfo refresh failed. " + error.getMessage());
            }
        });

        uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // Until this line runs, getContext returns null.
        setContext(getApplicationContext());

        PersistentHttpCookieStore cookieStore = new PersistentHttpCookieStore(this);
        // The manager keeps cookies in PersistentHttpCookieStore and accepts them from every
        // server; setDefault makes it the handler seen by any java.net code that consults
        // CookieHandler.
        CookieManager cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);

        setEnvironment(EnvironmentManager.getLastEnvironment(this));

        userSession.load(this);
    }

    public static Context getContext() {
        return context;
    }

    private static void setContext(Context context) {
        Application.context = context;
    }

    public boolean isDebug()
    {
        // Tests the FLAG_DEBUGGABLE bit of the installed ApplicationInfo flags: true when that bit
        // is set, false for any other flags value.
        return 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    private Thread.UncaughtExceptionHandler  uncaughtExceptionHandler;

    /**
     * Logs each uncaught throwable through the injected logger, then passes it to the handler
     * saved in onCreate so the earlier crash behaviour still runs.
     */
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

        // this gets called any time our app crashes (i.e. any unhandled exception)
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {

            // log the exception
            logger.handleExceptionE(TAG, throwable);

            // give the default handler a chance to do whatever it wants to
            uncaughtExceptionHandler.uncaughtException(thread, throwable);

        }

        };


    public void setEnvironment(EnvironmentSettings environmentSettings)
    {
        // Runs Settings, then KazooApi, then the AppInfo refresh, in that order, each time an
        // environment is applied, including the saved one applied from onCreate.
        Settings.init(isDebug(), environmentSettings);
        KazooApi.init(this);
        appInfo.refresh(null);
    }

    public UserSession getSession()
    {
        return userSession;
    }

    public ApplicationComponent getComponent() {
        return applicationComponent;
    }

    @Override
    public Object getSystemService(String name) {
        // The Mortar root scope is built on the first lookup and reused afterwards.
        if (rootScope == null) {
            rootScope = MortarScope.buildRootScope()
                    .build("Root");
        }
        // A service registered in that scope wins over a platform service of the same name; any
        // other name goes to the normal Android lookup.
        return (rootScope.hasService(name) ? rootScope.getService(name) : super.getSystemService(name));
    }


    /**
     * A RuntimeException from the base attach is swallowed only when Build.FINGERPRINT equals
     * "robolectric"; everywhere else it is rethrown unchanged.
     */
    @Override protected void attachBaseContext(Context base) {
        try {
            super.attachBaseContext(base);
        } catch (RuntimeException e) {
            // Just catching the exception thrown by robolectric.
            if (!"robolectric".equals(Build.FINGERPRINT)) {
                throw e;
            }
        }
    }
}
