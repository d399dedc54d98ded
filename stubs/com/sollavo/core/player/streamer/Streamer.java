// Stand-in for the native Sollavo streaming engine (Streamer): connects to a stream over HTTP and consumes it as it
// plays, without decoding; each UI state change goes to the listener on the main thread.
package com.sollavo.core.player.streamer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Streamer {
    public enum UiState {
        PLAYING, STOPPED, CONNECTING, BUFFERING, ERROR, REDIRECT
    }

    public interface StreamerStateListener {
        void uiStateChanged(UiState newState);
    }

    /** The rate the stream is consumed at while playing: 128 kbit/s, a usual radio stream bitrate. */
    private static final int BYTES_PER_SECOND = 16000;
    private static final int SAMPLE_RATE = 44100;
    private static final int HTTP_TOO_MANY_REQUESTS = 429;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile StreamerStateListener mListener;
    private volatile UiState mUiState = UiState.STOPPED;
    private volatile boolean mFailed;
    private volatile AudioTrack mAudioTrack;
    private Thread mWorker;

    /** The type picks the native decoder; the stand-in decodes nothing, so every type streams alike. */
    public void setStreamType(StreamingConsts.StreamType streamType) {
    }

    /** Changes made after the listener is replaced but not yet delivered go to the new listener (or nowhere). */
    public void setUiStateListener(StreamerStateListener listener) {
        mListener = listener;
    }

    public UiState getUiState() {
        return mUiState;
    }

    /** True when the last stream stopped because connecting or reading failed. */
    public boolean didFail() {
        return mFailed;
    }

    /** The track made when the stream's first bytes arrived; stopped with the stream, released by reset(). */
    public AudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    /** The stand-in can't time a stream it doesn't decode: the length is unknown, as for a live stream. */
    public int getDuration() {
        return -1;
    }

    /**
     * CONNECTING, then on a worker thread: BUFFERING once the server answers 2xx, PLAYING once bytes arrive and
     * STOPPED at the end of the stream; a 429 answer gives REDIRECT, any other failure STOPPED with didFail().
     * startSeconds places the native engine in an HLS playlist; the stand-in reads every stream from its start.
     */
    public synchronized void start(final String path, float startSeconds) {
        stopWorker(false);
        mFailed = false;
        mWorker = new Thread("Streamer") {
            @Override
            public void run() {
                stream(path);
            }
        };
        setUiState(UiState.CONNECTING);
        mWorker.start();
    }

    /** Stops the stream: a forced shutdown also drops the audio the track still holds. */
    public synchronized void shutdown(boolean forced) {
        stopWorker(forced);
        setUiState(UiState.STOPPED);
    }

    /** Readies the engine for a new start: stops, releases the audio track and clears the failure. */
    public synchronized void reset() {
        stopWorker(true);
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        mFailed = false;
        setUiState(UiState.STOPPED);
    }

    private void stream(String path) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(path).openConnection();
            int responseCode = connection.getResponseCode();
            if (responseCode == HTTP_TOO_MANY_REQUESTS) {
                report(UiState.REDIRECT, false);
                return;
            }
            if (responseCode / 100 != 2) {
                throw new IOException("Response code: " + responseCode);
            }
            InputStream in = connection.getInputStream();
            report(UiState.BUFFERING, false);
            byte[] buffer = new byte[4096];
            long startMs = 0;
            long bytes = 0;
            int read;
            while (!Thread.currentThread().isInterrupted() && (read = in.read(buffer)) != -1) {
                if (bytes == 0) {
                    report(UiState.PLAYING, false);
                    startMs = SystemClock.elapsedRealtime();
                }
                bytes += read;
                while (SystemClock.elapsedRealtime() - startMs < bytes * 1000 / BYTES_PER_SECOND) {
                    Thread.sleep(10);
                }
            }
            report(UiState.STOPPED, false);
        } catch (IOException e) {
            report(UiState.STOPPED, true);
        } catch (InterruptedException e) {
            // shut down
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A state reached by the worker; dropped when the worker was shut down or replaced meanwhile. */
    private synchronized void report(UiState state, boolean failed) {
        if (mWorker != Thread.currentThread()) {
            return;
        }
        if (state == UiState.PLAYING) {
            if (mAudioTrack != null) {
                mAudioTrack.release();
            }
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        } else if (state != UiState.BUFFERING) {
            stopWorker(false);
        }
        mFailed = failed;
        setUiState(state);
    }

    /** Ends the worker and stops the track: it plays out what it holds unless forced, which drops that too. */
    private void stopWorker(boolean forced) {
        if (mWorker != null) {
            mWorker.interrupt();
            mWorker = null;
        }
        if (mAudioTrack != null && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            mAudioTrack.stop();
            if (forced) {
                mAudioTrack.flush();
            }
        }
    }

    /** Records the state and, if it changed, reports it to the listener on the main thread. */
    private void setUiState(final UiState state) {
        if (mUiState != state) {
            mUiState = state;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    StreamerStateListener listener = mListener;
                    if (listener != null) {
                        listener.uiStateChanged(state);
                    }
                }
            });
        }
    }
}
