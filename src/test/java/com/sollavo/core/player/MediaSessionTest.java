/*
 * Robolectric tests of the notification the playback service posts. Each test starts the service
 * after fetching client features and the current show from the stub backend, starts playback
 * through PlaybackServiceHelper, then drives the app with run, which feeds queued service intents
 * to onStartCommand and idles the main looper until the expected notification shows. Notifications
 * are read back from the shadow NotificationManager by id, and after each test the service is
 * destroyed and os.arch restored.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.bralevio.v2.rc.R;
import com.sollavo.AppTest;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.activities.HomeActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The now-playing notification, as PlaybackService posts it while the app plays. */
public class MediaSessionTest extends AppTest {
    private static final int NOTIFICATION_ID = 9;
    /**
     * Static so the static helpers can reach it; null whenever no service was started for the
     * test.
     */
    private static ServiceController<PlaybackService> sService;
    /**
     * Value of os.arch before startService changed it, put back by destroyPlaybackService.
     */
    private static String sArch;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Fetches models through the data store getter and waits until the answer reached its listeners. */
    static void fetch(String notificationName, Runnable getter) {
        // A one-element array so the anonymous listener can set the flag, which a captured local
        // variable couldn't be.
        final boolean[] done = {false};
        DataStore.ModelsListener listener = new DataStore.ModelsListener() {
            @Override
            public void onModelFetched(String name, Object model) {
                done[0] = true;
            }

            @Override
            public void onModelFetchFailed(String name, Throwable error) {
            }
        };
        // Registered before the getter runs so an answer delivered at once isn't missed; only a
        // success sets the flag, so a failed fetch fails the wait after 10 s.
        SollavoDataStore.getInstance().registerListener(listener, notificationName);
        getter.run();
        waitFor(notificationName, () -> done[0]);
        SollavoDataStore.getInstance().unregisterListener(listener, notificationName);
    }

    public static void fetchFeatures() {
        fetch(SollavoDataStore.CLIENT_FEATURES_NOTIFICATION, () -> SollavoDataStore.getInstance().getClientFeatures(true));
    }

    /**
     * Client features and the current show, as the app has them once started; then the service, on a
     * processor that can't run the Streamer (os.arch pinned, so every machine picks the same player).
     */
    public static PlaybackService startService() {
        sArch = System.getProperty("os.arch");
        System.setProperty("os.arch", "amd64");
        fetchFeatures();
        fetch(SollavoDataStore.CURRENT_SHOW_NOTIFICATION, () -> SollavoDataStore.getInstance().getCurrentShow());
        // create runs onCreate only; start intents reach the service later through deliver.
        sService = Robolectric.buildService(PlaybackService.class).create();
        return sService.get();
    }

    @After
    public void destroyService() {
        destroyPlaybackService();
    }

    /** Ends the service of the test, and with it its player. */
    public static void destroyPlaybackService() {
        // Only when startService ran, which is also the only case where os.arch was changed and
        // needs restoring.
        if (sService != null) {
            sService.destroy();
            sService = null;
            System.setProperty("os.arch", sArch);
        }
    }

    /** Hands the service the intents the app started it with, as the system does. */
    public static void deliver(PlaybackService service) {
        Intent intent;
        // Robolectric queues started-service intents instead of running them; this drains the
        // queue, and intents for other services are taken off it without being delivered.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (PlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                // Each intent is delivered with flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Runs the app (main looper, service intents) until the condition holds. */
    public static void run(PlaybackService service, String what, java.util.function.BooleanSupplier condition) {
        // deliver runs inside the condition, so intents started while the looper idles reach the
        // service in the next round.
        waitFor(what, () -> {
            deliver(service);
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper for a while. */
    static void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        // waitFor serves as a timed loop here: the condition turns true only once the time has
        // passed, and the looper idles meanwhile.
        waitFor("time", () -> System.currentTimeMillis() >= end);
    }

    static Notification notification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(NOTIFICATION_ID);
    }

    static String text(Notification n, String key) {
        CharSequence text = n.extras.getCharSequence(key);
        return text != null ? text.toString() : null;
    }

    static String action(Notification n) {
        // E.g. one action titled "Pause" gives "1:Pause"; null means the notification has no
        // buttons.
        return n.actions == null ? null : n.actions.length + ":" + n.actions[0].title;
    }

    static Bitmap largeIcon(Notification n) {
        return ((BitmapDrawable) n.getLargeIcon().loadDrawable(app())).getBitmap();
    }

    static String opens(Notification n) {
        // The saved intent of the content PendingIntent names the activity a tap on the
        // notification opens.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void notificationFollowsPlaybackSongsAndButtons() throws Exception {
        PlaybackService service = startService();
        PlaybackServiceHelper.playLive(app());
        // Waiting for the single Pause action, not just any notification, skips ones posted before
        // playback started.
        run(service, "playing notification", () -> notification() != null && "1:Pause".equals(action(notification())));
        Notification n = notification();
        assertEquals("The Morning Show", text(n, Notification.EXTRA_TITLE));
        assertEquals("Wake up with music and the news", text(n, Notification.EXTRA_TEXT));
        assertEquals("the show's image as served", 16, largeIcon(n).getWidth());
        assertEquals(HomeActivity.class.getName(), opens(n));
        // The playing notification is also the foreground one, and the service stays in the
        // foreground.
        assertEquals(NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

        // the live song arrives: title and artist
        SollavoDataStore.getInstance().getPlayingSongs();
        // The song title goes into the text and its artist into the sub text.
        run(service, "song notification", () -> "Blue Morning".equals(text(notification(), Notification.EXTRA_TEXT)));
        assertEquals("The Examples", text(notification(), Notification.EXTRA_SUB_TEXT));
        // the same song again changes nothing
        sleep(300);
        n = notification();
        fetch(SollavoDataStore.PLAYING_SONGS_NOTIFICATION, () -> SollavoDataStore.getInstance().getPlayingSongs());
        sleep(300);
        assertSame(n, notification());

        // its pause button pauses, then it offers play, which plays again
        n.actions[0].actionIntent.send();
        run(service, "paused notification", () -> "1:Play".equals(action(notification())));
        assertTrue(service.getIsPaused());
        // While paused the notification stays but the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        notification().actions[0].actionIntent.send();
        run(service, "playing again", () -> service.isPlaying() && "1:Pause".equals(action(notification())));

        // the player reports buffering
        service.onStateChanged(null, PlayerWrapper.State.PREPARING, null);
        // (a notification thread still at work on the playing one may post it first, without its buttons)
        run(service, "buffering", () -> notification().actions == null
                && app().getString(R.string.buffering).equals(text(notification(), Notification.EXTRA_SUB_TEXT)));

        // Stopping removes the notification altogether.
        PlaybackServiceHelper.stop(app(), true);
        run(service, "no notification", () -> notification() == null);
    }

    @Test
    public void compactNotificationOpensTabsWithTheStationLogoForMissingArt() throws Exception {
        PlaybackService service = startService();
        JSONObject features = SollavoDataStore.getInstance().getClientFeatures().getJSONObject();
        // With tabbed on and notificationFull off, the asserts below expect a notification without
        // buttons that opens TabsBaseActivity.
        features.put("tabbed", true).put("notificationFull", false);
        // The image URL is a stub path answering 404, so the show has no art to load.
        ShowModel show = new ShowModel(new JSONObject().put("id", "night").put("name", "Night Drive")
                .put("description", "Music till dawn").put("imageUrl", "http://localhost:8737/status/404")
                .put("streamUrl", "http://localhost:8737/audio/live-night.mp3").put("streamType", "MP3")
                .put("isLive", true).put("endless", true));
        // The show is set as the played one before play is called.
        PlaybackDataStore.getInstance().setPlayedShow(show);
        PlaybackServiceHelper.play(app(), show, null);
        run(service, "notification", () -> notification() != null && service.isPlaying());
        Notification n = notification();
        assertEquals("Night Drive", text(n, Notification.EXTRA_TITLE));
        assertNull(n.actions);
        assertEquals(TabsBaseActivity.class.getName(), opens(n));
        // the system scales the art down: the logo's colour tells it
        Bitmap art = largeIcon(n), logo = BitmapFactory.decodeResource(app().getResources(), R.drawable.logo_station);
        // Centre pixels are compared, as that spot lies inside the logo whatever size the art is
        // scaled to.
        assertEquals(logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2), art.getPixel(art.getWidth() / 2, art.getHeight() / 2));
    }
}
