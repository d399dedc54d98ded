// Stand-in for the player the YouTube app renders: keeps the cued video, a playback clock and the listeners.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * No video is fetched or decoded. Listener calls come on the main looper. Nothing on this machine
 * can tell a video's length, so every cued video lasts VIDEO_LENGTH_MS; at its end the player
 * reports onVideoEnded and onStopped.
 */
class StandInYouTubePlayer implements YouTubePlayer {
    static final int VIDEO_LENGTH_MS = 5 * 60 * 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PlaybackEventListener mPlaybackListener;
    private PlayerStateChangeListener mStateListener;
    private String mCuedId;
    private boolean mPlaying;
    private int mPositionMs;
    private long mPlayingSince;

    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            mPositionMs = VIDEO_LENGTH_MS;
            mPlaying = false;
            if (mStateListener != null) {
                mStateListener.onVideoEnded();
            }
            if (mPlaybackListener != null) {
                mPlaybackListener.onStopped();
            }
        }
    };

    @Override
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mPlaying = false;
        mCuedId = null;
        mPlaybackListener = null;
        mStateListener = null;
    }

    /** A video id is 11 letters, digits, '-' or '_'; anything else is not playable. */
    @Override
    public void cueVideo(String videoId) {
        cue(videoId, videoId.matches("[A-Za-z0-9_-]{11}"));
    }

    /** The playlist stands in as one video known by the playlist id. */
    @Override
    public void cuePlaylist(String playlistId) {
        cue(playlistId, playlistId.matches("[A-Za-z0-9_-]+"));
    }

    private void cue(final String id, final boolean playable) {
        mHandler.removeCallbacks(mEnd);
        mPlaying = false;
        mPositionMs = 0;
        mCuedId = playable ? id : null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStateListener == null) {
                    return;
                }
                mStateListener.onLoading();
                if (playable) {
                    mStateListener.onLoaded(id);
                } else {
                    mStateListener.onError(ErrorReason.NOT_PLAYABLE);
                }
            }
        });
    }

    @Override
    public void play() {
        if (mCuedId == null || mPlaying) {
            return;
        }
        if (mPositionMs >= VIDEO_LENGTH_MS) {
            mPositionMs = 0;
        }
        mPlaying = true;
        startClock();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlaybackListener != null) {
                    mPlaybackListener.onPlaying();
                }
            }
        });
    }

    @Override
    public void pause() {
        if (!mPlaying) {
            return;
        }
        mPositionMs = getCurrentTimeMillis();
        mPlaying = false;
        mHandler.removeCallbacks(mEnd);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlaybackListener != null) {
                    mPlaybackListener.onPaused();
                }
            }
        });
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    /** The seek offset plus the time played since playback last started. */
    @Override
    public int getCurrentTimeMillis() {
        if (!mPlaying) {
            return mPositionMs;
        }
        return (int) Math.min(VIDEO_LENGTH_MS, mPositionMs + SystemClock.elapsedRealtime() - mPlayingSince);
    }

    /** 0 until a video is cued, as before a real video's length is known. */
    @Override
    public int getDurationMillis() {
        return mCuedId != null ? VIDEO_LENGTH_MS : 0;
    }

    @Override
    public void seekToMillis(int millis) {
        final int position = Math.max(0, Math.min(millis, VIDEO_LENGTH_MS));
        mPositionMs = position;
        if (mPlaying) {
            startClock();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlaybackListener != null) {
                    mPlaybackListener.onSeekTo(position);
                }
            }
        });
    }

    /** The stand-in draws no controls, so every style looks the same. */
    @Override
    public void setPlayerStyle(PlayerStyle style) {
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        mPlaybackListener = listener;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        mStateListener = listener;
    }

    /** Starts the clock from mPositionMs and schedules the end of the video. */
    private void startClock() {
        mPlayingSince = SystemClock.elapsedRealtime();
        mHandler.removeCallbacks(mEnd);
        mHandler.postDelayed(mEnd, VIDEO_LENGTH_MS - mPositionMs);
    }
}
