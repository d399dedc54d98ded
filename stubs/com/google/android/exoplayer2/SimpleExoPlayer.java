// Stand-in for ExoPlayer r2's SimpleExoPlayer: plays a MediaSource by reading its URI through the source's data
// source factory, without decoding; events go to the looper of the thread that made the player.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Unlike ExoPlayer, this never calls onLoadingChanged or onTracksChanged.
 */
public class SimpleExoPlayer implements ExoPlayer {

    /** The rate the media is read at while it plays: 128 kbit/s, a usual audio stream bitrate. */
    private static final int BYTES_PER_SECOND = 16000;

    private final Handler mHandler;
    private final CopyOnWriteArraySet<EventListener> mListeners = new CopyOnWriteArraySet<>();
    private int mPlaybackState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private Timeline mTimeline;
    private volatile Loader mLoader;

    /** Position and time played since prepare, both as of mClockStartMs (or now while the clock is stopped). */
    private long mPositionMs;
    private long mPlayedMs;
    /** When the clock started running (it runs while READY with playWhenReady), -1 while stopped. */
    private long mClockStartMs = -1;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        mListeners.remove(listener);
    }

    /** The stand-in has no audio renderer (it decodes nothing), so there are no audio events to report. */
    public void setAudioDebugListener(AudioRendererEventListener listener) {
    }

    /**
     * Reports STATE_BUFFERING and opens the source on a loader thread: a successful open gives STATE_READY, the
     * media is then read as it plays and its end gives STATE_ENDED; a failure gives STATE_IDLE and onPlayerError.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        cancelLoading();
        if (resetState) {
            mTimeline = null;
        }
        setPlaybackState(STATE_BUFFERING);
        synchronized (this) {
            mPlayedMs = 0;
            if (resetPosition) {
                mPositionMs = 0;
            }
        }
        mLoader = new Loader(mediaSource);
        mLoader.start();
    }

    public int getPlaybackState() {
        return mPlaybackState;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady != playWhenReady) {
            mPlayWhenReady = playWhenReady;
            updateClock();
            for (EventListener listener : mListeners) {
                listener.onPlayerStateChanged(mPlayWhenReady, mPlaybackState);
            }
        }
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    /** Moves the playback position; the stream itself keeps being read where it is (the window isn't seekable). */
    public void seekTo(long positionMs) {
        synchronized (this) {
            updateClock();
            mPositionMs = positionMs;
        }
        for (EventListener listener : mListeners) {
            listener.onPositionDiscontinuity();
        }
    }

    public void stop() {
        cancelLoading();
        mTimeline = null;
        setPlaybackState(STATE_IDLE);
    }

    /** May be called from any thread: ends loading and drops the events not yet delivered. */
    @Override
    public void release() {
        cancelLoading();
        mHandler.removeCallbacksAndMessages(null);
        mListeners.clear();
    }

    public Timeline getCurrentTimeline() {
        return mTimeline;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public long getDuration() {
        return mTimeline != null ? mTimeline.durationMs : C.TIME_UNSET;
    }

    public synchronized long getCurrentPosition() {
        return mPositionMs + runningMs();
    }

    /** The stand-in decodes nothing, so there is no sound to set the volume of. */
    public void setVolume(float audioVolume) {
    }

    private void setPlaybackState(int playbackState) {
        if (mPlaybackState != playbackState) {
            mPlaybackState = playbackState;
            updateClock();
            for (EventListener listener : mListeners) {
                listener.onPlayerStateChanged(mPlayWhenReady, mPlaybackState);
            }
        }
    }

    private void cancelLoading() {
        Loader loader = mLoader;
        if (loader != null) {
            loader.interrupt();
            mLoader = null;
        }
    }

    private long runningMs() {
        return mClockStartMs < 0 ? 0 : SystemClock.elapsedRealtime() - mClockStartMs;
    }

    /** Folds the time run so far into the counters, then runs the clock only while READY with playWhenReady. */
    private synchronized void updateClock() {
        long running = runningMs();
        mPositionMs += running;
        mPlayedMs += running;
        mClockStartMs = mPlaybackState == STATE_READY && mPlayWhenReady ? SystemClock.elapsedRealtime() : -1;
    }

    private synchronized long getPlayedMs() {
        return mPlayedMs + runningMs();
    }

    /** Opens the source, then reads it no faster than it plays; interrupted when the player stops or releases. */
    private final class Loader extends Thread {
        private final MediaSource mSource;
        /** The time the stream's length takes at BYTES_PER_SECOND, C.TIME_UNSET when the length is not known. */
        private long mDurationMs;

        Loader(MediaSource source) {
            mSource = source;
        }

        @Override
        public void run() {
            DataSource dataSource = mSource.createDataSource();
            long length;
            try {
                length = mSource.open(dataSource);
            } catch (IOException e) {
                report(STATE_IDLE, e);
                return;
            }
            // Unlike ExoPlayer, which takes the duration from the media, this derives it from the
            // byte length at 16000 bytes per second: 160000 bytes give 10000 ms.
            mDurationMs = length == C.LENGTH_UNSET ? C.TIME_UNSET : length * 1000 / BYTES_PER_SECOND;
            try {
                report(STATE_READY, null);
                byte[] buffer = new byte[4096];
                long bytes = 0;
                int read;
                while (!isInterrupted() && (read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                    bytes += read;
                    while (getPlayedMs() < bytes * 1000 / BYTES_PER_SECOND) {
                        Thread.sleep(10);
                    }
                }
                report(STATE_ENDED, null);
            } catch (IOException e) {
                report(STATE_IDLE, e);
            } catch (InterruptedException e) {
                // stopped or released
            } finally {
                try {
                    dataSource.close();
                } catch (IOException ignored) {
                }
            }
        }

        /** Delivers the outcome on the player's looper, unless the player has moved on from this loader since. */
        private void report(final int playbackState, final IOException error) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLoader != Loader.this) {
                        return;
                    }
                    if (playbackState == STATE_READY) {
                        mTimeline = new Timeline(mDurationMs);
                        for (EventListener listener : mListeners) {
                            listener.onTimelineChanged(mTimeline, null);
                        }
                    } else {
                        mLoader = null;
                    }
                    setPlaybackState(playbackState);
                    if (error != null) {
                        for (EventListener listener : mListeners) {
                            listener.onPlayerError(new ExoPlaybackException(error));
                        }
                    }
                }
            });
        }
    }
}
