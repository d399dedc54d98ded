/*
 * Turns the app's playback commands into PlaybackService intents, one action per command. For
 * playback the show's stream, type and preroll are put into extras. Queries read the running
 * service through getInstance and answer false when no service exists.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.Logger;

/**
 * Starts PlaybackService with the actions and extras its onStartCommand reads.
 */
public class PlaybackServiceHelper {

    /**
     * Plays the given show; an endless live show is a continuous stream, anything else on demand.
     */
    public static void play(Context context, ShowModel show, String source) {
        // Continuous only when the show is both live and endless: a live show that is not endless
        // plays on demand.
        play(context, show, source, show.isLive() && show.isEndless());
    }

    /**
     * Plays the current station's current show as a continuous live stream.
     */
    public static void playLive(Context context) {
        ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        if (show == null) {
            Logger.logE("PlaybackServiceHelper: no current show to play live");
            return;
        }
        // The played show is recorded before the service starts. The public play(context, show,
        // source) does not record it.
        PlaybackDataStore.getInstance().setPlayedShow(show);
        play(context, show, null, true);
    }

    private static void play(Context context, ShowModel show, String source, boolean continuous) {
        Intent intent = serviceIntent(context, PlaybackService.ACTION_PLAY);
        // Null for live playback started through playLive.
        intent.putExtra(PlaybackService.SOURCE_KEY, source);
        intent.putExtra(PlaybackService.STREAM_URL_KEY, show.getStreamUrl());
        putType(intent, PlaybackService.STREAM_TYPE_KEY, show.getStreamUrlType());
        intent.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, continuous);
        // Preroll extras are put only for a non-empty URL, so an empty string in the document
        // means no preroll.
        if (!TextUtils.isEmpty(show.getPrerollUrl())) {
            intent.putExtra(PlaybackService.PREROLL_URL_KEY, show.getPrerollUrl());
            putType(intent, PlaybackService.PREROLL_TYPE_KEY, show.getPrerollUrlType());
        }
        context.startService(intent);
    }

    private static void putType(Intent intent, String key, StreamingConsts.StreamType type) {
        // When parsing gives null the type extra is left out entirely, not put as null.
        if (type != null) {
            intent.putExtra(key, type.value);
        }
    }

    public static void resume(Context context) {
        context.startService(serviceIntent(context, PlaybackService.ACTION_RESUME));
    }

    public static void pause(Context context) {
        context.startService(serviceIntent(context, PlaybackService.ACTION_PAUSE));
    }

    /**
     * Stop for a station switch: the media session keeps no show.
     */
    public static void stop(Context context) {
        Intent intent = serviceIntent(context, PlaybackService.ACTION_STOP);
        // The extra name is written here as a literal, so it must match what the service reads.
        intent.putExtra("isStationSwitch", true);
        context.startService(intent);
    }

    /**
     * Stops playback; with forced set the player is stopped by force and not restarted until the
     * next play or resume.
     */
    public static void stop(Context context, boolean forced) {
        // The flag can only be passed to a running service. With none running, the ACTION_STOP
        // intent is still sent without it.
        PlaybackService service = PlaybackService.getInstance();
        if (service != null) {
            service.setForcedStop(forced);
        }
        context.startService(serviceIntent(context, PlaybackService.ACTION_STOP));
    }

    public static boolean isPlaying() {
        PlaybackService service = PlaybackService.getInstance();
        return service != null && service.isPlaying();
    }

    public static boolean isBuffering() {
        PlaybackService service = PlaybackService.getInstance();
        // Buffering means the service reports LOADING; with no service running this is false.
        return service != null && service.getPlaybackState() == PlaybackService.PlaybackState.LOADING;
    }

    private static Intent serviceIntent(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        return intent;
    }
}
