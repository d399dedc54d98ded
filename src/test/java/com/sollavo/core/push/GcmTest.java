/*
 * Drives push messages the way the system would: a GCM receive broadcast reaches the app's
 * receiver, which starts GcmIntentService under a wake lock, and the service is then run by hand.
 * Tests check the notification posted under id 1, its tap intent and the stored last message id.
 * When a message is suppressed, they check that nothing is posted and that the push event still
 * reaches the server's event log. Client features must be fetched first, and the playback service
 * that one test starts is destroyed after each test.
 */
package com.sollavo.core.push;

import static com.sollavo.core.player.MediaSessionTest.app;
import static com.sollavo.core.player.MediaSessionTest.fetchFeatures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.sollavo.AppTest;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.MediaSessionTest;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.activities.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Push messages from the GCM broadcast to the notification. */
public class GcmTest extends AppTest {

    @After
    public void destroyService() {
        // One test starts and plays the playback service, which would otherwise outlive that test.
        MediaSessionTest.destroyPlaybackService();
    }

    private static Intent gcm(String key, String json) {
        // The payload JSON goes under the given extra key; the tests send it under default or
        // message, and one sends only from.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName()).putExtra(key, json);
    }

    private static String message(String id) {
        // The smallest message the tests need: an id plus a title and text.
        return "{\"msgID\": \"" + id + "\", \"title\": \"Tonight\", \"text\": \"Live at eight\"}";
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** As the system delivers it: the broadcast, then the service the receiver started, under a wake lock. */
    private static Notification receive(Intent intent) {
        app().sendBroadcast(intent);
        // Runs the receiver, since the broadcast is only queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        // The receiver must have started GcmIntentService for the message to be handled at all.
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        // handleIntent runs the service's work synchronously, so by here the service itself must
        // have released the lock.
        assertFalse("wake lock released", lock.isHeld());
        // Only id 1 is checked. Null means nothing was posted under it, which is how every
        // suppressed case below is asserted.
        return shadowOf(notifications()).getNotification(1);
    }

    /** The message ids of the push events the server got. */
    private String pushEvents() {
        List<String> ids = new ArrayList<>();
        for (String event : events()) {
            if (event.startsWith("/events/push ")) {
                // Keeps just the msgID value. Example: a push event carrying "msgID":"m2" gives
                // m2, and two such events give [m2, m3].
                ids.add(event.replaceAll(".*\"msgID\":\"([^\"]*)\".*", "$1"));
            }
        }
        return ids.toString();
    }

    @Test
    public void messageShowsOnceWithItsDeepLink() throws Exception {
        fetchFeatures();
        Notification n = receive(gcm("default", "{\"msgID\": \"m1\", \"title\": \"Tonight\", \"text\": \"Live at eight\","
                + " \"page\": \"show\", \"showid\": \"morning-show\", \"link\": \"\", \"source\": \"radio1\"}"));
        assertEquals("Tonight", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Live at eight", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Live at eight", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        // Only the deep-link fields reach the activity; msgID, title, text and the empty link are
        // left out of the params.
        assertEquals("{\"page\":\"show\",\"showid\":\"morning-show\",\"source\":\"radio1\"}",
                tap.getStringExtra("com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS"));
        // The shown id is stored, and the repeat below is judged against it.
        assertEquals("m1", PushUtils.getLastMessageId(app()));

        // Without this, the first notification would still be found under id 1 and the null check
        // below would fail.
        notifications().cancelAll();
        // The same id m1, now under the message key, is recognised as a repeat and dropped.
        assertNull("a repeat shows nothing", receive(gcm("message", message("m1"))));
    }

    @Test
    public void appInFrontOrPlayingShowsNothingAndTellsTheServer() throws Exception {
        fetchFeatures();
        appInFront(true);
        assertNull(receive(gcm("message", message("m2"))));
        // The push event is sent asynchronously, hence the wait, and it is sent even though
        // nothing was shown.
        waitFor("push event", () -> pushEvents().equals("[m2]"));

        appInFront(false);
        PlaybackService service = MediaSessionTest.startService();
        PlaybackServiceHelper.playLive(app());
        // Waits until the service reports playing before the next message arrives.
        MediaSessionTest.run(service, "playing", service::isPlaying);
        assertNull(receive(gcm("message", message("m3"))));
        waitFor("second push event", () -> pushEvents().equals("[m2, m3]"));
        // Neither suppressed message was stored as the last id.
        assertEquals("", PushUtils.getLastMessageId(app()));
    }

    @Test
    public void nothingShowsWithoutFeaturesPushOrText() throws Exception {
        fetchFeatures();
        // Message types send_error and deleted_messages are ignored, even with a valid message
        // payload.
        assertNull("send error", receive(gcm("message", message("m4")).putExtra("message_type", "send_error")));
        assertNull("deleted", receive(gcm("message", message("m5")).putExtra("message_type", "deleted_messages")));
        // A broadcast with only a from extra carries no text to show.
        assertNull("no text", receive(gcm("from", "12345")));
        // Changes the cached features in place, so the receiver sees push turned off without a
        // refetch.
        SollavoDataStore.getInstance().getClientFeatures().getJSONObject().put("pushEnabled", false);
        assertNull("push disabled", receive(gcm("message", message("m6"))));
        // the app just started: client features not there yet
        ReflectionHelpers.setStaticField(SollavoDataStore.class, "sInstance", null);
        // With the data store singleton gone, no features are found at receive time and nothing is
        // shown.
        assertNull("no client features", receive(gcm("message", message("m7"))));
    }
}
