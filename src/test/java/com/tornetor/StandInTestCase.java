package com.tornetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.tornetor.activities.InitialActivity;
import com.tornetor.data.DatabaseHelper;
import com.tornetor.net.WebSocket;
import com.tornetor.services.ContactObservationService;
import com.tornetor.services.SyncService;
import com.tornetor.ui.NavActivity;
import com.tornetor.standin.StandInServer;
import com.tornetor.util.EnvironmentSettings;
import com.tornetor.util.FilePickerUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.LoggerFactory;

/**
 * Runs the app under Robolectric against a fresh stand-in server, and plays the host's part:
 * it starts the activities and services the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestCase {
    static {
        // As on Android, URLConnection.getContent() gives the body stream for any type (the JVM's
        // own handlers would decode images into AWT objects).
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier sandbox
        }
    }

    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // The activities of an earlier test belong to its own environment.
        stack.clear();
        server = newServer();
        server.start();
        if (System.getProperty("log") != null) {
            ShadowLog.stream = System.out;
        }
        app = (Application) RuntimeEnvironment.getApplication();
        pointAt(app, server);
        // A new process: the app's log is configured afresh, for this test's files dir.
        LoggerContext log = (LoggerContext) LoggerFactory.getILoggerFactory();
        log.reset();
        new ContextInitializer(log).autoConfig();
    }

    /** Tests that need another server answer override this. */
    protected StandInServer newServer() {
        return new StandInServer();
    }

    /** The app's own switch of environment, plus the settings of the outside services. */
    public static void pointAt(Application app, StandInServer server) {
        app.setEnvironment(new EnvironmentSettings(server.url(), server.url(), server.url(), "Stand-in", false));
        WebSocket.HOST = "127.0.0.1";
        WebSocket.WS_PORT = server.pusherPort();
        FilePickerUtils.URL = server.url() + "/api/store/S3?key=standin&filename=";
    }

    /** Runs the main looper, the started services and activities until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            startServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            finishActivities();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The services running, by class name: as on a device, a second start reaches the same one. */
    protected static final java.util.Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();

    @Before
    public void forgetServices() {
        services.clear();
    }

    /** As the system would: destroys each service the app stopped, starts each one it started. */
    @SuppressWarnings("unchecked")
    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> running = services.remove(intent.getComponent().getClassName());
            if (running != null) {
                running.destroy();
            }
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                ServiceController<? extends Service> running = services.get(intent.getComponent().getClassName());
                if (running == null) {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    running = Robolectric.buildService(type, intent).create();
                    services.put(intent.getComponent().getClassName(), running);
                }
                running.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start an activity of the given type, and starts it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T followTo(Activity current, Class<T> type) {
        waitFor(type.getSimpleName(), () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(type.getName());
        });
        return (T) follow(current);
    }

    /** Logs in through the login screen from the app's start, and returns the shell on its inbox. */
    public static NavActivity logIn(String username, String password) {
        return logIn(launch(), username, password);
    }

    /** Logs in from the landing screen shown. */
    public static NavActivity logIn(Activity activity, String username, String password) {
        submitLogIn(activity, username, password);
        return followTo(activity, NavActivity.class);
    }

    /** Opens the login screen from the landing screen shown, and submits these credentials. */
    public static void submitLogIn(Activity activity, String username, String password) {
        activity.findViewById(R.id.log_in_button).performClick();
        waitFor("the login screen", () -> activity.findViewById(R.id.username) != null);
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.log_in_with_tornetor).performClick();
    }

    /** The activities started, bottom first, as the system keeps them. */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Launches the launcher activity and follows the activities it starts. */
    public static Activity launch() {
        // A new start: whatever ran before is gone.
        for (ActivityController<? extends Activity> controller : stack) {
            controller.get().finish();
        }
        finishActivities();
        return follow(start(new Intent(RuntimeEnvironment.getApplication(), InitialActivity.class)));
    }

    /** Starts the activities asked for since, as the system would, and returns the top one. */
    public static Activity follow(Activity current) {
        Intent next;
        startServices();
        finishActivities();
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent for another app, such as a browser, is left to the test.
            if (next.getComponent() != null) {
                current = start(next);
            }
            startServices();
            finishActivities();
        }
        return stack.isEmpty() ? current : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> below : stack) {
                below.get().finish();
            }
            finishActivities();
        } else if (!stack.isEmpty()) {
            // As on API 28 and up: the covered activity stops, then saves its state.
            stack.get(stack.size() - 1).pause().stop().saveInstanceState(new Bundle());
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Destroys the activities that finished, and resumes the one left on top. */
    private static void finishActivities() {
        List<ActivityController<? extends Activity>> finished = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get().isFinishing()) {
                finished.add(controller);
            }
        }
        if (finished.isEmpty()) {
            return;
        }
        // As on a device: the finished top pauses, the one left on top resumes, then the finished
        // ones stop and are destroyed.
        boolean topGone = finished.contains(stack.get(stack.size() - 1));
        if (topGone) {
            stack.get(stack.size() - 1).pause();
        }
        stack.removeAll(finished);
        if (topGone && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().start().resume();
        }
        for (ActivityController<? extends Activity> controller : finished) {
            controller.stop().destroy();
        }
    }

    /**
     * Ends the app's process, as the system would between runs; under Robolectric the app's static
     * state outlives each test's Application. A session the test left open is logged out, so its
     * background work (syncs, Kazoo calls) stops instead of reaching the next test through the
     * statics they share (Settings.HOST, KazooApi); the main looper no longer runs. Then the
     * event registry's receivers are dropped and its threads stopped (pending delayed events with
     * them), the per-user database helper is closed and dropped, the sync forgets its user, the
     * file provider forgets the folders it resolved, and the server stops.
     */
    @After
    public void endProcess() throws Exception {
        if (app.getSession().getState() == com.tornetor.models.UserSession.State.LOGGED_IN) {
            app.getSession().logout();
            long end = System.currentTimeMillis() + 20000;
            while (app.getSession().getUserId() != null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
        Object events = field(Events.class, "mEvents").get(null);
        Map<?, ?> receivers = (Map<?, ?>) field(EventCollection.class, "mReceivers").get(events);
        synchronized (receivers) {
            receivers.clear();
        }
        for (String name : new String[] {"mScheduledExecutor", "mPoolExecutor"}) {
            ExecutorService executor = (ExecutorService) field(EventCollection.class, name).get(events);
            executor.shutdownNow();
            executor.awaitTermination(5, TimeUnit.SECONDS);
        }
        field(EventCollection.class, "mScheduledExecutor").set(events, Executors.newSingleThreadScheduledExecutor());
        field(EventCollection.class, "mPoolExecutor").set(events, Executors.newCachedThreadPool());
        forgetDatabase();
        field(SyncService.class, "mCurrentUser").set(null, null);
        ContactObservationService.mContactsChanged = false;
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        server.stop();
    }

    /** Also before each test, as a task of the last one may have opened it late. */
    @Before
    public void forgetDatabase() throws Exception {
        Field database = field(DatabaseHelper.class, "instance");
        Object helper = database.get(null);
        database.set(null, null);
        // A helper made while logged out has no database.
        if (helper != null && field(DatabaseHelper.class, "mDatabase").get(helper) != null) {
            ((DatabaseHelper) helper).close();
        }
    }

    protected static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
