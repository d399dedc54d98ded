/*
 * Exercises ExpandedPlayerActivity under Robolectric: live and past shows, the stream-link check,
 * the share and contact buttons, the mini player driving PlaybackService, closing by button, back
 * and swipe, the YouTube video player and the full-player home page. fetchStation fills the data
 * store's caches, and open builds a screen and lets its fetches settle. deliver passes every
 * service intent the app started to one PlaybackService, which is destroyed after each test. next
 * polls until an intent appears, for steps that finish asynchronously.
 */
package com.sollavo.v2.activities;

import static com.sollavo.v2.activities.HomeActivityTest.model;
import static com.sollavo.v2.activities.HomeActivityTest.serve;
import static com.sollavo.v2.activities.HomeActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bralevio.v2.rc.R;
import com.google.android.youtube.player.YouTubePlayer;
import com.sollavo.AppTest;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.v2.common.PreferenceSettings;

import java.time.Duration;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ExpandedPlayerActivityTest extends AppTest {
    /**
     * Single-quoted JSON read by model(). The past-show test expects this stream URL to pass the
     * link check, and expects the contact button to open the mailto address.
     */
    private static final String PAST_SHOW = "{'id':'weekly-review-12','name':'Weekly Review','description':'Episode 12',"
            + "'imageUrl':'http://localhost:8737/images/weekly-review.png',"
            + "'streamUrl':'http://localhost:8737/audio/weekly-review-12.mp3','streamType':'MP3',"
            + "'lawStreamUrl':'http://localhost:8737/pages/show.html','getInTouch':'mailto:studio@radio.invalid'}";
    /**
     * Its id, stubvid0001, is what the video test expects to be cued first.
     */
    private static final String VIDEO = "https://www.youtube.com/watch?v=stubvid0001";

    private Application app;
    /**
     * Created lazily by deliver and shared by every delivery within one test.
     */
    private ServiceController<PlaybackService> service;

    @Before
    public void freshDownloads() {
        app = RuntimeEnvironment.getApplication();
        // A fresh download manager per test, so cached state from one test is not seen by the
        // next.
        ReflectionHelpers.setStaticField(ShowsDownloadManager.class, "sInstance", null);
    }

    @After
    public void stopService() {
        if (service != null) {
            // Only tests that called deliver have a service to destroy.
            service.destroy();
        }
    }

    /** The station's client features, current show and songs, as the screens before this one fetched them. */
    static ShowModel fetchStation() {
        SollavoDataStore store = SollavoDataStore.getInstance();
        // These first calls only start the fetches and their results are not used; the current
        // show is read again from the cache after settle.
        store.getClientFeatures();
        store.getPlayingSongs();
        store.getCurrentShow();
        settle();
        return store.getCurrentShow();
    }

    static Intent next(String what, Supplier<Intent> started) {
        Intent[] intent = new Intent[1];
        // The one-element array keeps the first non-null intent across polls. Once it is set, the
        // short-circuit stops calling started, so no second intent is taken from the queue.
        waitFor(what, () -> intent[0] != null || (intent[0] = started.get()) != null);
        return intent[0];
    }

    Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Does the system's part: the intents the app started reach PlaybackService. */
    PlaybackService deliver() {
        if (service == null) {
            // Built once per test, so later deliveries reach the same service whose state the test
            // checks.
            service = Robolectric.buildService(PlaybackService.class).create();
        }
        // Drains every queued start in order; a null from nextService ends the loop.
        for (Intent intent; (intent = nextService()) != null; ) {
            service.get().onStartCommand(intent, 0, 1);
        }
        return service.get();
    }

    ActivityController<ExpandedPlayerActivity> open(Intent intent) {
        // setup takes the screen through create, start and resume, and settle then lets the
        // fetches it begins finish before the test looks at it.
        ActivityController<ExpandedPlayerActivity> controller = Robolectric.buildActivity(ExpandedPlayerActivity.class, intent).setup();
        settle();
        return controller;
    }

    Intent showIntent(ShowModel show, boolean autoplay) {
        return new Intent(app, ExpandedPlayerActivity.class).putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show)
                .putExtra(ExpandedPlayerActivity.AUTOPLAY, autoplay);
    }

    static String text(Activity screen, int id) {
        return HomeActivityTest.text(screen.getWindow().getDecorView(), id);
    }

    static boolean shows(Activity screen, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void liveShowPlaysThroughTheServiceAndTheMiniPlayerFollows() {
        appInFront(true);
        ActivityController<ExpandedPlayerActivity> controller = open(showIntent(fetchStation(), true));
        ExpandedPlayerActivity player = controller.get();
        assertEquals("The Morning Show", text(player, R.id.hero_title));
        // A live show offers neither share nor contact.
        assertFalse(shows(player, R.id.share_button) || shows(player, R.id.contact_us_button));
        assertEquals("Radio One", text(player, R.id.mini_player_station));
        // Peek, not take: the play intent stays queued for deliver.
        Intent play = shadowOf(app).peekNextStartedService();
        assertEquals(PlaybackService.ACTION_PLAY, play.getAction());
        assertEquals("http://localhost:8737/audio/live1.mp3", play.getStringExtra(PlaybackService.STREAM_URL_KEY));
        // A live play asks for a continuous notification.
        assertTrue(play.getBooleanExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, false));
        // The service has not run yet, so the mini player still offers play.
        assertTrue(shows(player, R.id.mini_player_play));

        PlaybackService playback = deliver();
        // Both the service state and the button swap are awaited, since the screen learns of
        // playback asynchronously.
        waitFor("the mini player shows it playing", () -> playback.isPlaying() && shows(player, R.id.mini_player_pause));
        // leaving while it plays does not stop it
        player.findViewById(R.id.close_player_button).performClick();
        controller.pause();
        assertTrue(player.isFinishing());
        // deliver already took the play intent, so an empty queue means closing sent no stop.
        assertNull(nextService());
    }

    @Test
    public void pastShowLinkIsCheckedFirst() {
        fetchStation();
        ShowModel past = model(ShowModel.class, PAST_SHOW);
        open(showIntent(past, true));
        // The link check runs before anything plays, so the play intent is polled for.
        Intent play = next("the valid link plays", this::nextService);
        assertEquals(PlaybackService.ACTION_PLAY, play.getAction());
        assertEquals(past.getStreamUrl(), play.getStringExtra(PlaybackService.STREAM_URL_KEY));
        // The default of true makes a missing extra fail: a past show must ask for a
        // non-continuous notification.
        assertFalse(play.getBooleanExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, true));
        // PlaybackDataStore records which show was started.
        assertEquals(past, PlaybackDataStore.getInstance().getPlayedShow());

        // A show whose stream URL, the /status/404 path, the check rejects, with the same law
        // stream page.
        open(showIntent(model(ShowModel.class, "{'id':'gone','name':'Gone','imageUrl':'http://localhost:8737/images/gone.png','streamUrl':'http://localhost:8737/status/404',"
                + "'lawStreamUrl':'http://localhost:8737/pages/show.html'}"), true));
        Intent web = next("the invalid link opens the law stream page", this::nextActivity);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:8737/pages/show.html", web.getStringExtra(WebActivity.URL_KEY));
        // Nothing was started for the rejected show.
        assertNull(nextService());
    }

    @Test
    public void pastShowSharesContactsAndMiniPlayerDrivesTheService() {
        appInFront(true);
        fetchStation();
        // Replaces the client features with ExoPlayer and downloads turned on, which the
        // download-state check below needs.
        serve("CLIENT_FEATURES_NOTIFICATION", "client_features", model(ClientFeaturesModel.class, "{'useExoPlayer':true,'downloadsEnabled':true}"));
        ShowModel past = model(ShowModel.class, PAST_SHOW);
        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(new DownloadManager.Request(Uri.parse(past.getStreamUrl())));
        ExpandedPlayerActivity player = open(showIntent(past, true)).get();
        // downloads enabled: the show's download state is read and followed
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.intentFilter.hasAction(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED)));

        player.findViewById(R.id.share_button).performClick();
        // The started activity carries the real send intent in EXTRA_INTENT, as a chooser intent
        // does.
        Intent share = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the show name, a newline, then the stream URL.
        assertEquals("Weekly Review\n" + past.getStreamUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
        player.findViewById(R.id.contact_us_button).performClick();
        Intent contact = nextActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals("mailto:studio@radio.invalid", contact.getDataString());

        PlaybackService playback = deliver();
        waitFor("the show plays", playback::isPlaying);
        player.findViewById(R.id.mini_player_forward30).performClick();
        // The position lands exactly on the duration, so the forward jump is held at the end.
        assertEquals(playback.getDuration(), playback.getPosition());
        player.findViewById(R.id.mini_player_backward30).performClick();
        // Going back 30 seconds from there reaches 0.
        assertEquals(0, playback.getPosition());
        player.findViewById(R.id.mini_player_pause).performClick();
        // Each mini-player button sends a service intent, so deliver must run before the service
        // reacts.
        deliver();
        waitFor("paused", () -> playback.getPlaybackState() == PlaybackService.PlaybackState.PAUSED && shows(player, R.id.mini_player_play));
        player.findViewById(R.id.mini_player_play).performClick();
        deliver();
        waitFor("resumed", () -> playback.isPlaying() && shows(player, R.id.mini_player_pause));
        player.findViewById(R.id.mini_player_stop).performClick();
        deliver();
        assertFalse(playback.isPlaying());
        // The mini player's stop is a forced stop, unlike the back press below after opening from
        // the notification.
        assertTrue(ReflectionHelpers.<Boolean>getField(playback, "isForcedStop"));
        // After the stop, the mini player offers play again.
        assertTrue(shows(player, R.id.mini_player_play));
    }

    @Test
    public void closeBackAndSwipeCloseAndStopTheIdleService() {
        // nothing to play yet: an autoplay intent closes the screen
        assertTrue(open(new Intent(app, ExpandedPlayerActivity.class).putExtra(ExpandedPlayerActivity.AUTOPLAY, true)).get().isFinishing());
        ShowModel live = fetchStation();
        // Creates the service before any show plays.
        PlaybackService idle = deliver();
        // With autoplay off, the screen opens without starting playback.
        ActivityController<ExpandedPlayerActivity> closed = open(showIntent(live, false));
        closed.get().findViewById(R.id.close_player_button).performClick();
        closed.pause();
        assertTrue(closed.get().isFinishing());
        // Closing sends ACTION_STOP even though nothing plays, and the flag is read on the service
        // created above.
        assertEquals(PlaybackService.ACTION_STOP, nextService().getAction());
        assertTrue(ReflectionHelpers.<Boolean>getField(idle, "isForcedStop"));

        // opened from the notification: the stop is not forced, once
        PreferenceSettings.getInstance().setOpenedFromNotification(true);
        ActivityController<ExpandedPlayerActivity> back = open(showIntent(live, false));
        back.get().onBackPressed();
        back.pause();
        assertTrue(back.get().isFinishing());
        // A back press leaves the same way as the close button: the screen finishes and an
        // ACTION_STOP is sent.
        assertEquals(PlaybackService.ACTION_STOP, nextService().getAction());
        assertFalse(ReflectionHelpers.<Boolean>getField(idle, "isForcedStop"));
        // That close cleared the preference, so the next close is forced again.
        assertFalse(PreferenceSettings.getInstance().getOpenedFromNotification());

        ExpandedPlayerActivity swiped = open(showIntent(live, false)).get();
        View hero = swiped.findViewById(R.id.expanded_hero_container);
        // an upward swipe, then a touch that moves a little: it stays
        hero.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 400, 0));
        // Down at y 400 and up at y 100 after 10 ms: a 300-pixel upward swipe.
        hero.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 540, 100, 0));
        hero.dispatchTouchEvent(MotionEvent.obtain(20, 20, MotionEvent.ACTION_DOWN, 540, 50, 0));
        hero.dispatchTouchEvent(MotionEvent.obtain(20, 30, MotionEvent.ACTION_MOVE, 540, 60, 0));
        assertFalse(swiped.isFinishing());
        // The same 300-pixel distance downward, from y 100 to 400, closes the screen; only the
        // direction differs from the first swipe.
        hero.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 100, 0));
        hero.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 540, 400, 0));
        assertTrue(swiped.isFinishing());
    }

    static YouTubePlayer youTubeOf(ExpandedPlayerActivity screen) {
        // mYouTubePlayer stays null until the activity has created its player, hence the wait.
        waitFor("the YouTube player", () -> ReflectionHelpers.getField(screen, "mYouTubePlayer") != null);
        return ReflectionHelpers.getField(screen, "mYouTubePlayer");
    }

    static String cued(YouTubePlayer player) {
        // Reads the id last cued on the player through its mCuedId field.
        return ReflectionHelpers.getField(player, "mCuedId");
    }

    Intent videoIntent(String url) {
        // getVideoIntent needs a calling activity, so a bare one is built.
        Activity from = Robolectric.buildActivity(Activity.class).create().get();
        return ExpandedPlayerActivity.getVideoIntent(from, url, "Studio session", "Live from studio one", false, false, false);
    }

    @Test
    public void videoPlaysSeeksAndStepsThroughTheVideos() {
        ActivityController<ExpandedPlayerActivity> video = open(videoIntent(VIDEO));
        ExpandedPlayerActivity screen = video.get();
        // the app goes to the background and comes back: a new player
        video.pause().stop().restart().resume();
        // Fetched after the restart, so the player checked below is the one created on return.
        YouTubePlayer player = youTubeOf(screen);
        assertEquals("stubvid0001", cued(player));
        assertEquals("Studio session", text(screen, R.id.mini_player_title));
        // A cued video is not playing until the play button starts it.
        screen.findViewById(R.id.mini_player_play).performClick();
        waitFor("video plays", () -> player.isPlaying() && shows(screen, R.id.mini_player_pause));
        screen.findViewById(R.id.mini_player_pause).performClick();
        waitFor("video pauses", () -> !player.isPlaying() && shows(screen, R.id.mini_player_play));

        int at = player.getCurrentTimeMillis();
        screen.findViewById(R.id.mini_player_forward30).performClick();
        // Away from both ends, forward adds exactly 30000 ms.
        assertEquals(at + 30000, player.getCurrentTimeMillis());
        player.seekToMillis(20000);
        screen.findViewById(R.id.mini_player_backward30).performClick();
        // From 20000 ms, going back 30000 would reach -10000, so the position is held at 0.
        assertEquals(0, player.getCurrentTimeMillis());
        player.seekToMillis(player.getDurationMillis() - 10000);
        screen.findViewById(R.id.mini_player_forward30).performClick();
        // From 10000 ms before the end, going forward 30000 is held at the duration.
        assertEquals(player.getDurationMillis(), player.getCurrentTimeMillis());

        // The forward and back buttons step through the videos posts, so those must be loaded
        // first.
        waitFor("the videos posts", () -> SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, null, false) != null);
        screen.findViewById(R.id.mini_player_forward).performClick();
        // Forward cues the next post and updates the mini player's title.
        assertEquals("stubvid0002", cued(player));
        assertEquals("Behind the desk", text(screen, R.id.mini_player_title));
        screen.findViewById(R.id.mini_player_forward).performClick();
        // A further forward cues PLstubsessions, and back returns to the previous video.
        assertEquals("PLstubsessions", cued(player));
        screen.findViewById(R.id.mini_player_backward).performClick();
        assertEquals("stubvid0002", cued(player));
    }

    @Test
    public void unplayableVideoOrFailedPlayerOpensTheWebPage() {
        // Two failure routes with one expected result: an unplayable video id, and a valid video
        // whose player reports failed initialization.
        for (String url : new String[] {"https://www.youtube.com/watch?v=gone", VIDEO}) {
            ExpandedPlayerActivity screen = open(videoIntent(url)).get();
            if (url.equals(VIDEO)) {
                youTubeOf(screen);
                // The player must exist first; null arguments are enough for the screen's handler
                // to fall back.
                screen.onInitializationFailure(null, null);
            }
            Intent web = next("the web page", this::nextActivity);
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            // The web page gets the original watch URL.
            assertEquals(url, web.getStringExtra(WebActivity.URL_KEY));
            assertEquals(app.getString(R.string.redirect_to_webview), ShadowToast.getTextOfLatestToast());
            // The video screen closes once the web page is opened.
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void fullPlayerHomePageMakesItTheHome() {
        fetchStation();
        // Client features whose only page is the full-player home.
        serve("CLIENT_FEATURES_NOTIFICATION", "client_features", model(ClientFeaturesModel.class, "{'pages':[{'type':'fullplayerhome'}]}"));
        // With no show and no autoplay, the home screen shows the current show by itself.
        ExpandedPlayerActivity home = open(new Intent(app, ExpandedPlayerActivity.class)).get();
        assertEquals("The Morning Show", text(home, R.id.hero_title));
        ImageView drawerButton = (ImageView) home.findViewById(R.id.close_player_button);
        // The close button carries the drawer icon, so here it opens the drawer instead of
        // closing.
        assertEquals(R.drawable.ic_drawer, shadowOf(drawerButton.getDrawable()).getCreatedFromResId());
        drawerButton.performClick();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // the frames the system draws while the drawer slides in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        waitFor("the drawer opens", () -> drawer.isDrawerOpen(GravityCompat.START));
        // The button did not close the home screen.
        assertFalse(home.isFinishing());
    }
}
