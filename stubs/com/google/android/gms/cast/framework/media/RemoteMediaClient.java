// Stand-in for the cast framework's RemoteMediaClient: the media channel to the stand-in receiver.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * The receiver keeps the loaded media, its player state and a clock; it does not decode the
 * media, so a stream volume is only acknowledged. Each request changes the state at once and
 * answers with a status update (onStatusUpdated) and a result, both delivered on the main looper.
 */
public class RemoteMediaClient {
    /** Reported for the duration: the stand-in receiver never decodes the media, so never learns it. */
    private static final long UNKNOWN_DURATION = -1;
    private static final int STATUS_FAILED = 2100;

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();
    }

    public interface MediaChannelResult extends Result {
    }

    private final CastSession mSession;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> mListeners = new ArrayList<>();
    private MediaInfo mMediaInfo;
    private int mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    private long mPositionMs;
    private long mPlayingSince;

    public RemoteMediaClient(CastSession session) {
        mSession = session;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /** Reports BUFFERING, then PLAYING (PAUSED without autoplay) from playPosition. */
    public PendingResult<MediaChannelResult> load(final MediaInfo mediaInfo, final boolean autoplay, long playPosition) {
        if (!mSession.isConnected()) {
            return answer("Not connected to a receiver");
        }
        mMediaInfo = mediaInfo;
        setPlayerState(MediaStatus.PLAYER_STATE_BUFFERING);
        mPositionMs = playPosition;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A stop, pause or new load in the meantime wins over this load's start.
                if (mMediaInfo == mediaInfo && mPlayerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                    setPlayerState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
                }
            }
        });
        return answer(null);
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public boolean isPlaying() {
        return mPlayerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    /** The seek offset plus the time played since playback last started. */
    public long getApproximateStreamPosition() {
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
            return mPositionMs + SystemClock.elapsedRealtime() - mPlayingSince;
        }
        return mPositionMs;
    }

    public long getStreamDuration() {
        return UNKNOWN_DURATION;
    }

    public PendingResult<MediaChannelResult> play() {
        if (mMediaInfo == null) {
            return answer("No media loaded");
        }
        setPlayerState(MediaStatus.PLAYER_STATE_PLAYING);
        return answer(null);
    }

    public PendingResult<MediaChannelResult> pause() {
        if (mMediaInfo == null) {
            return answer("No media loaded");
        }
        setPlayerState(MediaStatus.PLAYER_STATE_PAUSED);
        return answer(null);
    }

    public PendingResult<MediaChannelResult> stop() {
        mMediaInfo = null;
        setPlayerState(MediaStatus.PLAYER_STATE_IDLE);
        mPositionMs = 0;
        return answer(null);
    }

    public PendingResult<MediaChannelResult> seek(long position) {
        if (mMediaInfo == null) {
            return answer("No media loaded");
        }
        mPositionMs = position;
        mPlayingSince = SystemClock.elapsedRealtime();
        notifyStatus();
        return answer(null);
    }

    public PendingResult<MediaChannelResult> setStreamVolume(double volume) {
        notifyStatus();
        return answer(null);
    }

    private void setPlayerState(int state) {
        mPositionMs = getApproximateStreamPosition();
        mPlayingSince = SystemClock.elapsedRealtime();
        mPlayerState = state;
        notifyStatus();
    }

    /** Listeners read the state when the update arrives, as with a real receiver's status. */
    private void notifyStatus() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<>(mListeners)) {
                    listener.onStatusUpdated();
                }
            }
        });
    }

    /** A result that succeeded when failure is null. */
    private PendingResult<MediaChannelResult> answer(String failure) {
        final Status status = new Status(failure == null ? 0 : STATUS_FAILED, failure);
        final MediaChannelResult result = new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        };
        return new PendingResult<MediaChannelResult>() {
            @Override
            public void setResultCallback(final ResultCallback<? super MediaChannelResult> callback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        };
    }
}
