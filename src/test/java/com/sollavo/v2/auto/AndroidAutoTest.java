/*
 * Checks how the playback service treats media-browser clients: which packages may connect, what
 * the browse root lists, which reserved-slot extras the session carries, and how transport
 * controls play, pause, toggle and switch stations. connect binds a browser through Robolectric's
 * bind shadow while faking the caller's package and uid. It then waits on the shared events list
 * for that caller's outcome. Each test starts the service with startService, and the @After hook
 * destroys it so that the next test starts fresh.
 */
package com.sollavo.v2.auto;

import static com.sollavo.core.player.MediaSessionTest.app;
import static com.sollavo.core.player.MediaSessionTest.run;
import static com.sollavo.core.player.MediaSessionTest.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.sollavo.AppTest;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.player.MediaSessionTest;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.activities.HomeActivityTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

/** PlaybackService as Android Auto browses and drives it. */
public class AndroidAutoTest extends AppTest {
    /**
     * The package and uid the service is expected to accept as the car.
     */
    private static final String CAR = "com.google.android.projection.gearhead";
    private static final int CAR_UID = 10123;

    /**
     * Connection outcomes in arrival order, each written as "connected <package>" or "refused
     * <package>".
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void destroyService() {
        MediaSessionTest.destroyPlaybackService();
    }

    /** A media browser of the given package and uid connecting to the service, as the car does. */
    private MediaBrowserCompat connect(PlaybackService service, final String packageName, int uid) {
        // With no real bind, binding to PlaybackService hands back the binder the service returns
        // for the media browser interface.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), PlaybackService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // The uid's package list and the calling uid together make the service see this caller's
        // identity when it decides whether to accept.
        shadowOf(app().getPackageManager()).setPackagesForUid(uid, packageName);
        ShadowBinder.setCallingUid(uid);
        // The browser's context reports the given package name instead of the app's own.
        Context client = new ContextWrapper(app()) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
        MediaBrowserCompat browser = new MediaBrowserCompat(client, new ComponentName(app(), PlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        events.add("connected " + packageName);
                    }

                    @Override
                    public void onConnectionFailed() {
                        events.add("refused " + packageName);
                    }
                }, null);
        browser.connect();
        // Each connect adds one event, either connected or refused, so the latest event ending
        // with this package is its outcome.
        waitFor(packageName, () -> events.size() > 0 && events.get(events.size() - 1).endsWith(packageName));
        return browser;
    }

    @Test
    public void carAndAppBrowseTheStationsOthersAreRefused() throws Exception {
        PlaybackService service = startService();
        connect(service, "com.other.app", 10124);
        connect(service, app().getPackageName(), Process.myUid());
        connect(service, "android", Process.SYSTEM_UID);
        MediaBrowserCompat browser = connect(service, CAR, CAR_UID);
        // An unknown package is refused, while the app itself, the system uid and the car are
        // accepted, in connection order.
        assertEquals("[refused com.other.app, connected com.bralevio.v2.rc, connected android, connected " + CAR + "]", events.toString());

        // the song on air has no image: the car shows the station's logo
        Map<String, Model> models = ReflectionHelpers.getField(SollavoDataStore.getInstance(), "mModels");
        // Settling first means no pending fetch replaces the playing_songs model written next.
        HomeActivityTest.settle();
        // The song has a title but no image, so the metadata checked at the end must fall back to
        // the station icon.
        models.put("stations/radio1/playing_songs", new PlayingSongsModel(new JSONObject("{'isLive':true,'songs':[{'title':'Untitled'}]}")));

        MediaControllerCompat controller = new MediaControllerCompat(app(), browser.getSessionToken());
        Bundle extras = controller.getExtras();
        // Each of the three actions must have space reserved under the key prefix followed by the
        // action name.
        for (String slot : new String[] {"ACTION_QUEUE", "ACTION_SKIP_TO_NEXT", "ACTION_SKIP_TO_PREVIOUS"}) {
            assertTrue(slot, extras.getBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR." + slot));
        }

        final List<MediaBrowserCompat.MediaItem> stations = new ArrayList<>();
        // Subscribing to the root loads its children, which are the stations.
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                stations.addAll(children);
            }
        });
        waitFor("stations", () -> !stations.isEmpty());
        assertEquals(2, stations.size());
        MediaBrowserCompat.MediaItem second = stations.get(1);
        assertEquals("radio2", second.getMediaId());
        assertEquals("Radio Two", second.getDescription().getTitle().toString());
        assertTrue(second.isPlayable());
        // The icon is a drawable resource URI built from the app's package name.
        assertEquals("android.resource://com.bralevio.v2.rc/drawable/logo_station", second.getDescription().getIconUri().toString());
        assertEquals("Untitled", controller.getMetadata().getDescription().getTitle().toString());
        assertEquals(second.getDescription().getIconUri(), controller.getMetadata().getDescription().getIconUri());
    }

    /**
     * Returns the played show's name while the service plays, and "nothing" otherwise, so a
     * condition compares a single string.
     */
    private static String played() {
        return PlaybackService.getInstance().isPlaying() ? PlaybackDataStore.getInstance().getPlayedShow().getName() : "nothing";
    }

    @Test
    public void carPlaysPausesAndToggles() throws Exception {
        PlaybackService service = startService();
        MediaControllerCompat.TransportControls car = new MediaControllerCompat(app(),
                connect(service, CAR, CAR_UID).getSessionToken()).getTransportControls();
        car.play();
        run(service, "play", () -> "The Morning Show".equals(played()));
        car.pause();
        run(service, "pause", () -> service.getIsPaused());
        // An empty search toggles playback: the first call starts the current station and the
        // second stops it.
        car.playFromSearch("", null);
        run(service, "search plays", () -> "The Morning Show".equals(played()));
        car.playFromSearch("", null);
        run(service, "search stops", () -> "nothing".equals(played()));
        car.play();
        run(service, "play again", () -> "The Morning Show".equals(played()));
        car.stop();
        run(service, "stop", () -> "nothing".equals(played()));
    }

    /**
     * Counts every station-switched broadcast so far. The count only grows during a test, so the
     * checks below use running totals.
     */
    private int switches() {
        int count = 0;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (PlaybackService.MESSAGE_PLAYBACK_STATION_SWITCHED.equals(intent.getAction())) count++;
        }
        return count;
    }

    @Test
    public void carSwitchesStations() throws Exception {
        PlaybackService service = startService();
        MediaControllerCompat.TransportControls car = new MediaControllerCompat(app(),
                connect(service, CAR, CAR_UID).getSessionToken()).getTransportControls();
        car.play();
        run(service, "play", () -> "The Morning Show".equals(played()));

        // Previous from the first station still broadcasts a switch (total 1) but stays on radio1.
        car.skipToPrevious();
        run(service, "first station stays", () -> switches() == 1);
        assertEquals("radio1", SollavoDataStore.getInstance().getCurrentStationId());
        car.skipToNext();
        run(service, "next station plays", () -> "Evening Talk".equals(played()));
        // Next from radio2, the last station, broadcasts again (total 3 after next gave 2) and
        // stays on radio2.
        car.skipToNext();
        run(service, "last station stays", () -> switches() == 3);
        assertEquals("radio2", SollavoDataStore.getInstance().getCurrentStationId());

        // A media id picks the station directly, in either direction.
        car.playFromMediaId("radio1", null);
        run(service, "chosen station plays", () -> "The Morning Show".equals(played()));
    }
}
