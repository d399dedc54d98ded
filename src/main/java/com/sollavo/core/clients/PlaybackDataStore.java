package com.sollavo.core.clients;

import com.sollavo.core.models.ShowModel;

/**
 * The state of the current playback: the show the player plays.
 */
public class PlaybackDataStore extends DataStore {
    public static final String PLAYED_SHOW_CHANGED_NOTIFICATION = "PLAYED_SHOW_CHANGED_NOTIFICATION";

    private static PlaybackDataStore sInstance;

    private ShowModel mPlayedShow;

    /**
     * Created on first use; the lock keeps two threads from making two instances.
     */
    public static synchronized PlaybackDataStore getInstance() {
        if (sInstance == null) {
            sInstance = new PlaybackDataStore();
        }
        return sInstance;
    }

    public ShowModel getPlayedShow() {
        return mPlayedShow;
    }

    /**
     * Tells the PLAYED_SHOW_CHANGED_NOTIFICATION listeners, on the calling thread.
     */
    public void setPlayedShow(ShowModel show) {
        // The field is set before listeners run, so getPlayedShow inside a callback already
        // returns the new show. Null clears it and is passed on as the model.
        mPlayedShow = show;
        notifyModelFetched(PLAYED_SHOW_CHANGED_NOTIFICATION, show);
    }

    public boolean isPlayedShowLive() {
        return mPlayedShow != null && mPlayedShow.isLive();
    }

    /**
     * A lost live stream is reconnected over a mobile network as over wifi; the app has no
     * setting that limits it to wifi.
     */
    public boolean shouldAutoReconnectOverCellular() {
        return true;
    }
}
