/*
 * Checks each player back end as PlaybackService picks it. For ExoPlayer it checks the media
 * source chosen for each URL; for the Streamer, on an arm arch, its states, position and seeking;
 * for Cast, the media info it loads and how it handles sessions. Each test plays shows through the
 * base-class helpers and then looks into the wrapper, by reflection where a member is private.
 * Some edge cases use a new wrapper that has never played.
 */
package com.sollavo.core.player;

import static com.sollavo.core.player.PlaybackService.PlaybackState.ERROR;
import static com.sollavo.core.player.PlaybackService.PlaybackState.INITIAL;
import static com.sollavo.core.player.PlaybackService.PlaybackState.LOADING;
import static com.sollavo.core.player.PlaybackService.PlaybackState.PAUSED;
import static com.sollavo.core.player.PlaybackService.PlaybackState.PLAYING;
import static com.sollavo.core.player.PlaybackService.PlaybackState.REDIRECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.streamer.StreamingConsts;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Each back end as PlaybackService creates it, on its stand-in. */
public class PlayerWrappersTest extends PlaybackTestBase {

    @Test
    public void exoPlayerPicksTheMediaSourceByExtension() throws Exception {
        // On the pinned amd64 arch a live MP3 plays on ExoPlayer.
        play(show("live1", AUDIO + "live1.mp3", true));
        waitForState(PLAYING);
        assertEquals("a live stream has no length", -1, service.getDuration());
        Object[][] sources = {{"live1.mp3", ExtractorMediaSource.class}, {"live.m3u8", HlsMediaSource.class},
                {"live.mpd", DashMediaSource.class}, {"live.ism", SsMediaSource.class}};
        for (Object[] source : sources) {
            // buildMediaSource is private, so it is called by reflection with the URL and a null
            // second argument; the source class must follow the extension.
            Object built = ReflectionHelpers.callInstanceMethod(wrapper(), "buildMediaSource",
                    ClassParameter.from(Uri.class, Uri.parse(AUDIO + source[0])), ClassParameter.from(String.class, null));
            assertSame(source[1], built.getClass());
        }

        // a stop after a forced stop, with no player left
        ExoPlayerWrapper stopped = new ExoPlayerWrapper(app);
        // A stop right after a forced stop, on a wrapper that never played, must end in STOPPED
        // without throwing.
        stopped.forcedStop();
        stopped.stop();
        assertEquals(PlayerWrapper.State.STOPPED, stopped.getState());
    }

    @Test
    public void streamerStatesPositionAndSeek() throws Exception {
        // An armv7l arch makes the live MP3 play on the Streamer.
        System.setProperty("os.arch", "armv7l");
        play(show("live1", AUDIO + "live1.mp3", true));
        assertSame(StreamerPlayerWrapper.class, wrapper().getClass());
        waitForState(PLAYING);
        // The Streamer broadcasts PAUSED first and LOADING twice before PLAYING.
        assertEquals(Arrays.asList(PAUSED, LOADING, LOADING, PLAYING), states());
        // The position advances while playing; reaching 300 ms shows it is tracked.
        waitFor("position tracked", () -> service.getPosition() >= 300);
        // A seek in an MP3 stream is ignored, so the position stays below 60000.
        service.setPosition(60000);
        assertTrue("no seek in an MP3 stream", service.getPosition() < 60000);
        PlaybackServiceHelper.pause(app);
        forward();
        waitFor("paused", () -> lastState() == PAUSED);
        play(show("live1", AUDIO + "live1.mp3", true));
        assertEquals("played again: the time counts from 0", 0, service.getPosition());

        // On the Streamer too, the /status/500 URL ends in ERROR and the /status/429 one in
        // REDIRECT.
        play(show("refused", "http://localhost:8737/status/500", true));
        waitForState(ERROR);
        play(show("busy", "http://localhost:8737/status/429", true));
        waitForState(REDIRECT);

        // A new wrapper ignores seeks until its stream type is HLS; after that it takes the new
        // position at once.
        StreamerPlayerWrapper hls = new StreamerPlayerWrapper(app);
        hls.seekTo(30000);
        assertEquals(0, hls.getPosition());
        hls.setStreamType(StreamingConsts.StreamType.HLS);
        hls.seekTo(30000);
        assertEquals(30000, hls.getPosition());
    }

    @Test
    public void castPlaysOnTheConnectedDeviceUntilTheSessionEnds() throws Exception {
        // Starting a session before the play makes the service pick the Cast wrapper.
        SessionManager sessions = CastContext.getSharedInstance(app).getSessionManager();
        sessions.startSession(new Intent());
        idle(0);
        PlaybackServiceHelper.playLive(app);
        forward();
        PlayerWrapper cast = wrapper();
        assertSame(CastPlayerWrapper.class, cast.getClass());
        waitForState(PLAYING);
        assertEquals(Arrays.asList(LOADING, PLAYING), states());

        SollavoDataStore data = SollavoDataStore.getInstance();
        StationInfo station = data.getCurrentStationInfo();
        // The media loaded for the session: the current show's stream URL, typed audio/mpeg and
        // live, with the station's name, strapline and logo as metadata.
        MediaInfo media = sessions.getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
        assertEquals(data.getCurrentShow().getStreamUrl(), media.getContentId());
        assertEquals("audio/mpeg", media.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
        assertEquals(station.getName(), media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(station.getStrapline(), media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals(data.getClientFeatures().getStationLogoUrl(), media.getMetadata().getImages().get(0).getUrl().toString());

        PlaybackServiceHelper.pause(app);
        forward();
        assertEquals(PAUSED, lastState());
        // Playing an HLS show while paused loads new media, now of type application/x-mpegURL.
        play(show("hls", AUDIO + "live.m3u8", true));
        waitFor("playing again", () -> lastState() == PLAYING);
        media = sessions.getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
        assertEquals("application/x-mpegURL", media.getContentType());

        // Ending the session stops playback and goes back to INITIAL; by then two end events have
        // been posted.
        sessions.endCurrentSession(false);
        idle(0);
        assertEquals(INITIAL, lastState());
        waitFor("end event", () -> posted("/events/end", "") == 2);

        // cast again on the same player: the next end stops it too
        sessions.startSession(new Intent());
        idle(0);
        PlaybackServiceHelper.playLive(app);
        forward();
        assertSame(cast, wrapper());
        waitFor("playing on the new session", () -> lastState() == PLAYING);
        sessions.endCurrentSession(false);
        idle(0);
        assertEquals(INITIAL, lastState());

        // the volume before a load has a client
        new CastPlayerWrapper(app, sessions).setVolume(0.5f, false);
    }
}
