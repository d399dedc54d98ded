/*
 * Sets up the playback tests: it creates the service the way the system does, once the client
 * features and the current show are fetched. It gives helpers to play shows, hand over started
 * intents, advance the main looper, and read the broadcast states and posted events. The service's
 * executor is swapped for one that records timers. os.arch is set before each test and put back
 * after it.
 */
package com.sollavo.core.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.google.android.gms.cast.framework.CastContext;
import com.sollavo.AppTest;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * PlaybackService created as the system creates it, started with the intents the app sends, on a
 * processor that may not run the Streamer (os.arch is pinned, so every machine picks alike).
 * The service's timers (stop timer, reconnects) are kept in {@link #scheduled} for the test to
 * read and fire.
 */
abstract class PlaybackTestBase extends AppTest {
    /**
     * Base URL on localhost for the test audio files.
     */
    static final String AUDIO = "http://localhost:8737/audio/";
    protected Application app;
    protected ServiceController<PlaybackService> controller;
    protected PlaybackService service;
    /** The timers the service set: {seconds, task}. */
    protected final List<Object[]> scheduled = new ArrayList<>();
    /** The last MediaPlayer made (by NativePlayerWrapper). */
    protected MediaPlayer mediaPlayer;
    /**
     * Replaces the service's executor, so that timers are recorded instead of run.
     */
    private ScheduledThreadPoolExecutor timers;
    /**
     * os.arch as it was before the test, put back in destroyService.
     */
    private String arch;

    @Before
    public void createService() {
        app = RuntimeEnvironment.getApplication();
        arch = System.getProperty("os.arch");
        System.setProperty("os.arch", "amd64");
        appInFront(true);
        // Clears the cached shared CastContext, so each test builds a new one.
        ReflectionHelpers.setStaticField(CastContext.class, "sInstance", null);
        // Each MediaPlayer the shadow creates is stored, so mediaPlayer always holds the latest
        // one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
        // A set, so repeats of a notification count once and the wait needs both names.
        Set<String> fetched = new HashSet<>();
        SollavoDataStore data = SollavoDataStore.getInstance();
        data.registerListeners(new DataStore.ModelsListener() {
            @Override
            public void onModelFetched(String notificationName, Object model) {
                fetched.add(notificationName);
            }

            @Override
            public void onModelFetchFailed(String notificationName, Throwable error) {
            }
        }, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        data.getClientFeatures();
        data.getCurrentShow();
        waitFor("client features and show", () -> fetched.size() == 2);
        // create() runs onCreate only; intents reach the service later through forward().
        controller = Robolectric.buildService(PlaybackService.class).create();
        service = controller.get();
        ((ScheduledThreadPoolExecutor) ReflectionHelpers.getField(service, "executor")).shutdownNow();
        timers = new ScheduledThreadPoolExecutor(1) {
            // Only this schedule overload is recorded; any other executor method runs its task as
            // usual.
            @Override
            public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
                // The delay is stored in whole seconds, truncated, so a delay under 1 s is
                // recorded as 0.
                scheduled.add(new Object[] {unit.toSeconds(delay), task});
                // Returns a real future for a no-op a day away, so the service can cancel it;
                // cancelling leaves the task in scheduled.
                return super.schedule(() -> { }, 1, TimeUnit.DAYS);
            }
        };
        ReflectionHelpers.setField(service, "executor", timers);
    }

    @After
    public void destroyService() {
        System.setProperty("os.arch", arch);
        controller.destroy();
        timers.shutdownNow();
    }

    static ShowModel show(String id, String url, boolean live) throws Exception {
        // The stream type follows the URL: HLS for .m3u8, MP3 otherwise. A live show is also
        // endless.
        return new ShowModel(new JSONObject().put("id", id).put("name", id).put("streamUrl", url)
                .put("imageUrl", "http://localhost:8737/images/" + id + ".png")
                .put("streamType", url.endsWith(".m3u8") ? "HLS" : "MP3").put("isLive", live).put("endless", live));
    }

    /** MediaPlayer plays url for durationMs, prepared at once. */
    static void media(String url, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Plays the show as the expanded player does. */
    protected void play(ShowModel show) {
        PlaybackServiceHelper.play(app, show, null);
        // Unlike calling PlaybackServiceHelper.play alone, this also sets the played show in
        // PlaybackDataStore.
        PlaybackDataStore.getInstance().setPlayedShow(show);
        forward();
    }

    /** Hands the service the intents started since, as the system does. */
    protected void forward() {
        Intent intent;
        // Loops until no intent is left, so intents started while handling one are delivered too;
        // each gets start id 1 and no flags.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            controller.withIntent(intent).startCommand(0, 1);
        }
        // Then runs the main-looper tasks those intents posted.
        idle(0);
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then; 0 runs
        // only the tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected PlayerWrapper wrapper() {
        // Reads the service's private player, which is null once playback has stopped.
        return ReflectionHelpers.getField(service, "playerWrapper");
    }

    /** The playback states broadcast so far. */
    protected List<PlaybackService.PlaybackState> states() {
        List<PlaybackService.PlaybackState> states = new ArrayList<>();
        // Covers every broadcast since the test began, in order and with repeats, not just those
        // of the latest play.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED.equals(intent.getAction())
                    && intent.hasExtra(PlaybackService.PLAYBACK_STATE_KEY)) {
                states.add((PlaybackService.PlaybackState) intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY));
            }
        }
        return states;
    }

    protected PlaybackService.PlaybackState lastState() {
        List<PlaybackService.PlaybackState> states = states();
        // null when no state has been broadcast yet.
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    /** The events posted to path since the test began whose body holds text. */
    protected int posted(String path, String text) {
        int count = 0;
        for (String event : events()) {
            // The trailing space stops a path from matching a longer path that starts with it; an
            // empty text matches every event on the path.
            if (event.startsWith(path + " ") && event.contains(text)) count++;
        }
        return count;
    }

    protected void waitForState(PlaybackService.PlaybackState state) {
        // Passes once the state appears anywhere in the history, so an earlier broadcast of it
        // also counts.
        waitFor(state + " broadcast", () -> states().contains(state));
    }
}
