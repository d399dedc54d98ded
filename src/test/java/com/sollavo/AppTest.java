/*
 * Base class for Robolectric tests that talk to a stub HTTP backend on a fixed local port, started
 * once and shared by all tests in the run. Before each test it clears the static instances of the
 * data stores, the station switcher and the playback service by reflection, and records how many
 * backend events exist so events() reports only the current test's. Helpers put the app in or out
 * of the foreground and drive the main looper until a condition holds.
 */
package com.sollavo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.v2.auto.StationSwitcher;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** Base of the tests: the stub backend on the app's base URL, and singletons fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final int PORT = 8737;
    protected static StubServer server;
    /**
     * Index into the server's event list where the current test began.
     */
    private int eventsSeen;

    @Before
    public void startBackend() throws IOException {
        // Static, so later tests reuse the running server and its accumulated event list.
        if (server == null) {
            server = new StubServer(PORT, "stubs/server/data");
            server.start();
        }
        eventsSeen = server.events().size();
        for (Class<?> singleton : new Class<?>[] {SollavoDataStore.class, PlaybackDataStore.class}) {
            // Writes null into each class's static field by reflection, dropping instances left by
            // earlier tests.
            ReflectionHelpers.setStaticField(singleton, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(StationSwitcher.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaybackService.class, "instance", null);
    }

    /** Puts the app in front (or not): the running tasks that PlaybackService and push read. */
    public static void appInFront(boolean inFront) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only the top activity's package is set: the app's own package for in front, another name
        // otherwise.
        task.topActivity = new ComponentName(inFront ? app.getPackageName() : "com.other.app", "Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked before idling, so one already true returns at once; each round
        // idles the main looper, then sleeps 20 ms so background threads can post results.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop, so a condition that turns true in the last round still
        // passes.
        assertTrue(what, condition.getAsBoolean());
    }

    /** The events posted to the backend since the test began ("PATH BODY"). */
    protected List<String> events() {
        List<String> all = server.events();
        // subList is a view from the index saved at test start to the current end.
        return all.subList(eventsSeen, all.size());
    }

    protected boolean hasEvent(String path) {
        for (String event : events()) {
            // The trailing space keeps "/play" from matching an event such as "/playlist BODY".
            if (event.startsWith(path + " ")) return true;
        }
        return false;
    }
}
