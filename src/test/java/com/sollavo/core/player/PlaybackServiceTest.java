/*
 * Drives PlaybackService through the same intents, media keys, audio-focus changes and network
 * changes that the app and the system produce. It checks the broadcast states, the player back end
 * chosen, the saved positions, the timers set and the events posted to the local server. Each test
 * plays a show with play() or PlaybackServiceHelper, then advances the main looper with idle() and
 * forward(), so timed steps such as the end of a short file happen only when the test asks for
 * them. Timers the service schedules never run by themselves: the tests read their delays from
 * scheduled and run the tasks by hand.
 */
package com.sollavo.core.player;

import static com.sollavo.core.player.PlaybackService.PlaybackState.ERROR;
import static com.sollavo.core.player.PlaybackService.PlaybackState.INITIAL;
import static com.sollavo.core.player.PlaybackService.PlaybackState.LOADING;
import static com.sollavo.core.player.PlaybackService.PlaybackState.PAUSED;
import static com.sollavo.core.player.PlaybackService.PlaybackState.PLAYING;
import static com.sollavo.core.player.PlaybackService.PlaybackState.REDIRECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.media.session.MediaButtonReceiver;
import android.view.KeyEvent;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.common.PreferenceSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlaybackServiceTest extends PlaybackTestBase {
    /**
     * The on-demand episode most tests use; playPodcast registers it as 60 s long, so it never
     * ends during a test.
     */
    static final String PODCAST = AUDIO + "weekly-review-12.mp3";

    /** Plays the podcast on the native player (on demand) and waits until it plays. */
    private void playPodcast() throws Exception {
        // Registered before the play, because the shadow MediaPlayer looks up the length by data
        // source when the service sets it.
        media(PODCAST, 60000);
        play(show("weekly-review-12", PODCAST, false));
        waitForState(PLAYING);
    }

    /**
     * Delivers action at once with volume as its VOLUME_KEY extra; mute and unmute pass 0, and the
     * checks in volumeIsSetMutedAndUnmuted show that this 0 is not used as the volume.
     */
    private void send(String action, float volume) {
        app.startService(new Intent(app, PlaybackService.class).setAction(action).putExtra(PlaybackService.VOLUME_KEY, volume));
        forward();
    }

    /** A media key as the system hands it to the app's MediaButtonReceiver. */
    private void key(int keyCode) {
        // Only the key-down event is sent; the receiver passes it on to the service as an intent,
        // which forward() then delivers.
        new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        forward();
    }

    /**
     * Reads the left channel of the last MediaPlayer made, so it reflects the native back end
     * only.
     */
    private float volume() {
        return shadowOf(mediaPlayer).getLeftVolume();
    }

    @Test
    public void playsAnOnDemandShowOnTheNativePlayer() throws Exception {
        playPodcast();
        assertSame(NativePlayerWrapper.class, wrapper().getClass());
        assertTrue(shadowOf(mediaPlayer).isReallyPlaying());
        // Exactly these two states, so nothing else is broadcast before the player starts.
        assertEquals(Arrays.asList(LOADING, PLAYING), states());
        // The play event is waited for rather than asserted at once, and its body must name the
        // show.
        waitFor("play event", () -> posted("/events/play", "\"showId\":\"weekly-review-12\"") == 1);
    }

    @Test
    public void playPicksTheBackEndForTheStream() throws Exception {
        // On the pinned amd64 arch a live MP3 goes to ExoPlayer, because the Streamer is not
        // picked there.
        play(show("live1", AUDIO + "live1.mp3", true));
        assertSame("Streamer not allowed here", ExoPlayerWrapper.class, wrapper().getClass());
        // An HLS live stream goes to the native player, so its media is registered first.
        media(AUDIO + "live.m3u8", 60000);
        play(show("hls", AUDIO + "live.m3u8", true));
        assertSame(NativePlayerWrapper.class, wrapper().getClass());
        // On an arm arch the same live MP3 goes to the Streamer; the base class puts os.arch back
        // after the test.
        System.setProperty("os.arch", "arm");
        play(show("live1", AUDIO + "live1.mp3", true));
        assertSame(StreamerPlayerWrapper.class, wrapper().getClass());
        // The useExoPlayer client feature moves even an on-demand show to ExoPlayer.
        SollavoDataStore.getInstance().getClientFeatures().setJSONObject(new JSONObject().put("useExoPlayer", true));
        play(show("weekly-review-12", PODCAST, false));
        assertSame(ExoPlayerWrapper.class, wrapper().getClass());
        waitFor("playing", () -> service.isPlaying());
    }

    @Test
    public void prerollPlaysBeforeTheShow() throws Exception {
        String preroll = AUDIO + "preroll.mp3";
        // The preroll is 1 s long so that idle(1000) plays it to its end; the show after it is 60
        // s.
        media(preroll, 1000);
        media(PODCAST, 60000);
        // Played through the helper directly, so the played show in PlaybackDataStore is not set
        // the way play() sets it.
        PlaybackServiceHelper.play(app, new ShowModel(new JSONObject().put("id", "weekly-review-12")
                .put("streamUrl", PODCAST).put("prerollUrl", preroll).put("prerollType", "MP3")), null);
        forward();
        // The preroll shows up as a broadcast whose IS_PREROLL_KEY extra is true.
        waitFor("preroll broadcast", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> intent.getBooleanExtra(PlaybackService.IS_PREROLL_KEY, false)));
        assertEquals(DataSource.toDataSource(preroll), shadowOf(mediaPlayer).getDataSource());
        // Advancing 1000 ms finishes the preroll, after which the last MediaPlayer holds the
        // show's URL.
        idle(1000);
        waitFor("show after the preroll", () -> service.isPlaying() && !service.isPlayingPreroll());
        assertEquals(DataSource.toDataSource(PODCAST), shadowOf(mediaPlayer).getDataSource());

        // a live show's preroll stopped and played again: the Streamer can't play the live stream here, ExoPlayer does
        ShowModel live = new ShowModel(new JSONObject().put("id", "live1").put("streamUrl", AUDIO + "live1.mp3")
                .put("prerollUrl", preroll).put("prerollType", "MP3").put("isLive", true).put("endless", true));
        // Play, stop and play are queued as three intents and delivered only by the forward()
        // below, so the service handles them back to back.
        PlaybackServiceHelper.play(app, live, null);
        PlaybackServiceHelper.stop(app, false);
        PlaybackServiceHelper.play(app, live, null);
        forward();
        idle(1000);
        waitFor("the live stream on ExoPlayer", () -> wrapper() instanceof ExoPlayerWrapper && service.isPlaying() && !service.isPlayingPreroll());
    }

    @Test
    public void pauseResumeAndStopKeepTheOnDemandPosition() throws Exception {
        playPodcast();
        // Advancing the looper 5 s moves the shadow player to 5000 ms, the position the pause must
        // save.
        idle(5000);
        PlaybackServiceHelper.pause(app);
        forward();
        assertTrue(service.getIsPaused());
        assertEquals(PAUSED, lastState());
        assertEquals(5000, PreferenceSettings.getInstance().getShowPosition(PODCAST));
        // A paused on-demand show sets no timer, unlike a paused live stream, which gets a 30 s
        // stop timer.
        assertTrue("no stop timer on demand", scheduled.isEmpty());
        PlaybackServiceHelper.resume(app);
        forward();
        assertTrue(service.isPlaying());
        idle(2000);
        // By now one end event has been posted, for the pause.
        waitFor("end event of the pause", () -> posted("/events/end", "") == 1);
        // The stop posts a second end event and saves 5000 + 2000 = 7000 ms as the position.
        PlaybackServiceHelper.stop(app, false);
        forward();
        assertNull(wrapper());
        assertEquals(INITIAL, lastState());
        waitFor("end event of the stop", () -> posted("/events/end", "") == 2);
        assertEquals(7000, PreferenceSettings.getInstance().getShowPosition(PODCAST));
        // Playing again starts the new MediaPlayer from the saved 7000 ms.
        playPodcast();
        assertEquals(7000, mediaPlayer.getCurrentPosition());
    }

    @Test
    public void exoPlayerKeepsTheOnDemandPositionOnPauseAndResumesFromIt() throws Exception {
        SollavoDataStore.getInstance().getClientFeatures().setJSONObject(new JSONObject().put("useExoPlayer", true));
        play(show("weekly-review-12", PODCAST, false));
        waitFor("playing", () -> service.isPlaying());
        assertSame(ExoPlayerWrapper.class, wrapper().getClass());
        // With integer division the expected length works out to 990 ms.
        assertEquals("one second of audio read at 16000 bytes/s", 38 * 417 * 1000 / 16000, service.getDuration());
        idle(500);
        PlaybackServiceHelper.pause(app);
        forward();
        // The pause after 500 ms saves 500; because the looper is not advanced after the resume,
        // the position read back stays exactly 500.
        assertEquals(500, PreferenceSettings.getInstance().getShowPosition(PODCAST));
        PlaybackServiceHelper.resume(app);
        forward();
        waitFor("playing again", () -> service.isPlaying());
        assertEquals(500, service.getPosition());
    }

    @Test
    public void mediaKeysPauseResumeAndStop() throws Exception {
        playPodcast();
        // A pause key pauses, and the headset hook then plays again.
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(service.getIsPaused());
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(service.isPlaying());
        // Kept to check that a second hook while playing does not replace the MediaPlayer.
        MediaPlayer playing = mediaPlayer;
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertSame("the hook only plays", playing, mediaPlayer);
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(service.isPlaying());
        // Stop releases the player and goes back to INITIAL.
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertNull(wrapper());
        assertEquals(INITIAL, lastState());
    }

    @Test
    public void stopTimerStopsAPausedLiveStream() throws Exception {
        play(show("live1", AUDIO + "live1.mp3", true));
        waitForState(PLAYING);
        PlaybackServiceHelper.pause(app);
        forward();
        assertEquals(PAUSED, lastState());
        // Pausing a live stream schedules exactly one task, recorded with a delay of 30 s.
        assertEquals(1, scheduled.size());
        assertEquals(30L, scheduled.get(0)[0]);
        // The task runs on its own thread as the executor would run it, and is joined so that it
        // has finished before the checks.
        Thread timer = new Thread((Runnable) scheduled.get(0)[1]);
        timer.start();
        timer.join();
        assertNotNull("the stop is left to the main thread", wrapper());
        // idle(0) runs what the task posted to the main looper, and that releases the player.
        idle(0);
        assertNull(wrapper());
        assertEquals(INITIAL, lastState());
    }

    @Test
    public void volumeIsSetMutedAndUnmuted() throws Exception {
        playPodcast();
        // Setting 0.5 is applied to the MediaPlayer at once.
        send(PlaybackService.ACTION_VOLUME_SET, 0.5f);
        assertEquals(0.5f, volume(), 0);
        // After a second, the last broadcast is the volume change carrying 0.5.
        idle(1000);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PlaybackService.MESSAGE_PLAYBACK_VOLUME_CHANGED, last.getAction());
        assertEquals(0.5f, last.getFloatExtra(PlaybackService.VOLUME_KEY, 0), 0);
        send(PlaybackService.ACTION_MUTE, 0);
        // Mute sets 0.001, not 0, and unmute restores the 0.5 set before rather than the extra's
        // 0.
        assertEquals(0.001f, volume(), 0);
        send(PlaybackService.ACTION_UNMUTE, 0);
        assertEquals(0.5f, volume(), 0);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Raising the music stream by two steps from outside the app is expected to post a volume
        // event with volumeDelta 2 within a second.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 2, 0);
        idle(1000);
        waitFor("volume event", () -> posted("/events/volume", "\"volumeDelta\":2") == 1);
    }

    @Test
    public void audioFocusDucksPausesAndStops() throws Exception {
        playPodcast();
        // The listener the service gave with its last focus request; it is reused below after the
        // show is played again.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // Ducking lowers the volume to 0.001, and a gain sets it back to full 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.001f, volume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, volume(), 0);
        // A transient loss pauses and a gain resumes; a permanent loss stops playback and releases
        // the player.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.getIsPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(wrapper());

        // stopped during a short loss: the gain doesn't play again
        playPodcast();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        PlaybackServiceHelper.stop(app, false);
        forward();
        assertNull(wrapper());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
    }

    @Test
    public void refusedStreamGivesErrorWithoutReconnecting() throws Exception {
        // The /status/500 URL is expected to fail the stream: ERROR, no reconnect timer and one
        // end event flagged as an error.
        play(show("refused", "http://localhost:8737/status/500", true));
        waitForState(ERROR);
        assertTrue(scheduled.isEmpty());
        waitFor("failed end event", () -> posted("/events/end", "\"error\":true") == 1);
    }

    @Test
    public void lostStreamIsReconnectedUpToFourTimes() throws Exception {
        String url = AUDIO + "live.m3u8";
        // An hour-long stream that fails with MEDIA_ERROR_SERVER_DIED 1000 ms in.
        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(3600000, 0);
        stream.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), stream);
        play(show("hls", url, true));
        waitForState(PLAYING);
        // From here on, every data source set for the URL throws, so each reconnect fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        // Advancing 1 s reaches the error, and that starts the first reconnect.
        idle(1000);
        for (int attempt = 1; attempt <= 4; attempt++) {
            assertEquals(LOADING, lastState());
            assertEquals(attempt, scheduled.size());
            // Each failed attempt schedules the next one with a delay that grows by 3 s: 3, 6, 9
            // and then 12 s.
            assertEquals(3L * attempt, scheduled.get(attempt - 1)[0]);
            ((Runnable) scheduled.get(attempt - 1)[1]).run();
            // Processes what the reconnect task just run posted, so its failure is seen before the
            // next round.
            idle(0);
        }
        // After the fourth failure no fifth timer is set, and the state is ERROR.
        assertEquals(4, scheduled.size());
        assertEquals(ERROR, lastState());
    }

    @Test
    public void tooManyRequestsRedirectsAndSavesTheShow() throws Exception {
        // A /status/429 URL; the service is expected to broadcast REDIRECT and save this show as
        // the last one played.
        ShowModel show = show("busy", "http://localhost:8737/status/429", true);
        play(show);
        waitForState(REDIRECT);
        assertEquals("busy", PreferenceSettings.getInstance().getLastPlayedShow().getPlayedShow().getShowID());
    }

    @Test
    public void exoPlayerRestartsAfterTenSecondsOfBuffering() throws Exception {
        // Copy-on-write, because the accept thread adds sockets while the test thread reads the
        // count.
        List<Socket> connections = new CopyOnWriteArrayList<>();
        // A loopback server on a free port that accepts connections but never sends anything, so
        // the player keeps buffering.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Records each connection until the server socket is closed at the end of the try,
            // which makes accept throw and ends the thread.
            new Thread(() -> {
                try {
                    while (true) connections.add(silent.accept());
                } catch (IOException closed) {
                    // test over
                }
            }).start();
            play(show("silent", "http://localhost:" + silent.getLocalPort() + "/live.mp3", true));
            waitFor("connected", () -> connections.size() == 1);
            // After 9 s of buffering there is still only the first connection.
            idle(9000);
            assertEquals(1, connections.size());
            idle(1000);
            // The second connection is made off the main looper, so the test polls for about 2 s
            // of real time (100 × 20 ms).
            for (int i = 0; i < 100 && connections.size() < 2; i++) Thread.sleep(20);
            assertEquals("connected again", 2, connections.size());
        } finally {
            wrapper().release(); // stop() leaves alone an ExoPlayer that never started
            // These are closed after the server socket, because try-with-resources closes it
            // before this finally runs.
            for (Socket connection : connections) connection.close();
        }
    }

    @Test
    public void nativePlayerPausesWhileTheNetworkIsGone() throws Exception {
        playPodcast();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes the service see no connection within a second.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        idle(1000);
        assertFalse(service.isPlaying());
        // The first two states are the LOADING and PLAYING of playPodcast; the loss adds PAUSED
        // and then LOADING.
        assertEquals(Arrays.asList(PAUSED, LOADING), states().subList(2, states().size()));
        assertEquals(app.getString(R.string.connection_lost), ShadowToast.getTextOfLatestToast());
        // The position saved at the loss, which the replay must resume from.
        int position = PreferenceSettings.getInstance().getShowPosition(PODCAST);
        assertTrue(position > 0);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        idle(1000);
        assertTrue(service.isPlaying());
        assertEquals(position, mediaPlayer.getCurrentPosition());
    }

    @Test
    public void finishedShowIsFollowedByTheNextOne() throws Exception {
        SollavoDataStore data = SollavoDataStore.getInstance();
        // Both lists must be fetched before their items can be played.
        waitFor("shows and podcasts", () -> data.getShows(false, null) != null
                && data.getPosts(PostsModel.Type.PODCASTS, null, false) != null);
        // Every file is 1 s long, so each idle(1000) plays one to its end.
        for (String name : new String[] {"weekly-review-12", "weekly-review-11", "preroll", "morning-show-tuesday", "morning-show-monday"}) {
            media(AUDIO + name + ".mp3", 1000);
        }
        // The first podcast in the list; when it ends a second later, the played show becomes
        // weekly-review-11 and its file plays next.
        play(data.getPosts(PostsModel.Type.PODCASTS, null, false).getPosts().get(0).getShow());
        waitForState(PLAYING);
        idle(1000);
        assertEquals("weekly-review-11", PlaybackDataStore.getInstance().getPlayedShow().getShowID());
        waitFor("next podcast", () -> service.isPlaying());
        assertEquals(DataSource.toDataSource(AUDIO + "weekly-review-11.mp3"), shadowOf(mediaPlayer).getDataSource());

        // With switching by shows on, the second show of the list plays, and after its preroll and
        // one more second the next show is morning-show-monday.
        PreferenceSettings.getInstance().setSwitchByShows(true);
        play(data.getShows(false, null).getAllShows().get(1));
        idle(1000);
        waitFor("tuesday after its preroll", () -> service.isPlaying() && !service.isPlayingPreroll());
        idle(1000);
        assertEquals("morning-show-monday", PlaybackDataStore.getInstance().getPlayedShow().getShowID());
        waitFor("next show", () -> service.isPlaying());
        assertEquals(DataSource.toDataSource(AUDIO + "morning-show-monday.mp3"), shadowOf(mediaPlayer).getDataSource());
    }
}
