package com.tornetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.tornetor.activities.InitialActivity;
import com.tornetor.net.WebSocket;
import com.tornetor.standin.StandInServer;
import com.tornetor.util.EnvironmentSettings;
import com.tornetor.util.FilePickerUtils;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against a fresh stand-in server, and plays the host's part:
 * it starts the activities and services the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestCase {
    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = newServer();
        server.start();
        app = (Application) RuntimeEnvironment.getApplication();
        pointAt(app, server);
    }

    @After
    public void stopServer() {
        server.stop();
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

    /** Runs the main looper and the started services until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            startServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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

    /** Creates each service the app started, as the system would. */
    @SuppressWarnings("unchecked")
    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the launcher activity and follows the activities it starts. */
    public static Activity launch() {
        return follow(Robolectric.buildActivity(InitialActivity.class).setup().get());
    }

    /** Starts the activities asked for since, as the system would, and returns the last one. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity current) {
        Intent next;
        startServices();
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                current = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException | NullPointerException e) {
                // An intent for another app, such as a browser, is left to the test.
                continue;
            }
            startServices();
        }
        return current;
    }
}
