/*
 * Adapts a Streamer to the PlayerWrapper interface, translating the streamer's UI states into
 * player states through a listener and estimating the playback position as a start offset plus
 * time counted by a background timer. start hands the offset to the streamer in seconds. pause
 * tears the stream down; for HLS it first saves the current position as the new offset, so the
 * next start resumes there. setState drives the timer: STARTED runs it, PREPARING and PAUSED halt
 * it, STOPPED and ERROR zero it. reset swaps in a fresh Streamer wired to the same listener.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Build;

import com.sollavo.core.player.streamer.Streamer;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.Logger;

import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StreamerPlayerWrapper extends PlayerWrapper {

    private String _streamPath;
    /**
     * Milliseconds from which the next start resumes; getPosition adds tracked elapsed time to it.
     * seekTo and pause change it only for HLS, while stop and forcedStop zero it.
     */
    private int _timeOffset;
    private Streamer _streamer;
    private StreamingConsts.StreamType _streamType;

    /**
     * Last volume accepted by setVolume once an initialized audio track exists; getVolume reports
     * it.
     */
    private float _currentVolume;

    @Override public void setDataSource(String path) {
        _streamPath = path;
    }
    @Override public String getDataSource() {
        return _streamPath;
    }

    /**
     * Streaming begins immediately; the resulting state changes arrive later through
     * _uiStateListener.
     */
    @Override public void prepareAsync(){
        start();
    }

    @Override public boolean isPlaying() {
        return _streamer.getUiState() == Streamer.UiState.PLAYING;
    }

    @Override public void seekTo(int msec) {
        // Only records the offset, which takes effect at the next start: seekTo(90000) followed by
        // start() passes 90.0 seconds to the streamer.
        if(isSeekEnabled()) { //don't need to seek AAC, MP3
            _timeOffset = msec;
        }
    }

    @Override public boolean isSeekEnabled(){
        return _streamType == StreamingConsts.StreamType.HLS;
    }

    @Override public void setInternetLost(boolean isItLost) {
    }

    @Override public void bufferingOnLooseConnection() {
        Logger.logD("Internet connection gone");
        Logger.logE("ERROR: Streamer player. Internet connection gone. Player state: " + getState());
        // A repeated loss while already PREPARING or in ERROR changes nothing. Otherwise the move
        // to PREPARING also halts the elapsed-time tracker through setState.
        if(EnumSet.of(State.PREPARING, State.ERROR).contains(getState())) {
            return;
        }
        internetGone = true;
        setState(State.PREPARING);
    }

    @Override public void connectionBack() {
        internetGone = false;
    }

    /**
     * Pausing shuts the stream down and resets the streamer. The next start reconnects from
     * _timeOffset, which for a seekable stream is moved to the point where playback paused.
     */
    @Override public void pause() {
        if (isSeekEnabled()) {
            // The position must be read before the tracker is zeroed, because it includes elapsed
            // time: an offset of 10000 plus 4500 elapsed gives 14500, which becomes the offset
            // with elapsed back at 0. The reported position stays 14500.
            _timeOffset = getPosition();
            getTracker().resetElapsedTimeTrack();
        }
        _streamer.shutdown(false);
        _streamer.reset();
    }

    @Override public void start(){
        internetGone = false;
        // Example: 14500 ms becomes 14.5 seconds.
        float seconds = _timeOffset / (float) 1000;
        _streamer.start(_streamPath, seconds);
    }

    /**
     * Differs from stop only in passing true to shutdown; both clear the offset and the elapsed
     * time.
     */
    @Override public void forcedStop() {
        _timeOffset = 0;
        getTracker().resetElapsedTimeTrack();
        _streamer.shutdown(true);
    }

    @Override public void stop() {
        _timeOffset = 0;
        getTracker().resetElapsedTimeTrack();
        _streamer.shutdown(false);
    }

    @Override public void changePlayedUrl(String streamUrl) {
       //do nothing
    }

    @Override public void reset() {
        stop();
        // Detaching the listener first keeps late callbacks from the discarded streamer from
        // changing this wrapper's state.
        _streamer.setUiStateListener(null);
        _streamer = new Streamer();
        _streamer.setStreamType(_streamType);
        _streamer.setUiStateListener(_uiStateListener);

        setState(State.IDLE);
    }

    @Override public State getState() {
        // Not stored: the state is recomputed from the current streamer's UI state on every call.
        return getState(_streamer.getUiState());
    }

    @Override public void release() {
        stop();
    }

    @Override public void setPosition(int position) {
       seekTo(position);
    }

    @Override public int getPosition() {
        int position = 0;

        if(_streamer != null) {
            // Elapsed time grows in 300 ms steps, so the position advances in 300 ms jumps rather
            // than continuously.
            position = _timeOffset + (int) getTracker().getElapsedTime();
        }

        return position;
    }

    @Override public int getDuration() {

        return _streamer.getDuration();
    }

    @Override public void setVolume(float volume, boolean influenceSystemVolume) {
        if(_streamer != null) {
            AudioTrack audioTrack = _streamer.getAudioTrack();
            // With no usable track the call is a no-op and _currentVolume keeps its old value.
            if (audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                return;
            }
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                Logger.logD("StreamerPlayer setVolume volume=" + volume);
                try {
                    // API levels above KITKAT_WATCH use the single-gain setVolume; older ones
                    // apply the same gain to both channels.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                        audioTrack.setVolume(volume);
                    } else {
                        audioTrack.setStereoVolume(volume, volume);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            // Recorded even when the track is stopped and the gain was not applied.
            _currentVolume = volume;
        }
    }

    @Override public float getVolume() {
        return _currentVolume;
    }

    @Override protected void setState(State newState) {
        super.setState(newState);
        switch (newState) {
            case STARTED:
                getTracker().trackElapsedTime();
                break;
            case PREPARING:
            case PAUSED:
                getTracker().pauseElapsedTimeTrack();
                break;
            case STOPPED:
                getTracker().resetElapsedTimeTrack();
                break;
            case ERROR:
                getTracker().resetElapsedTimeTrack();
                break;
        }
    }

    private Streamer.StreamerStateListener _uiStateListener = new Streamer.StreamerStateListener() {
        // Every streamer UI change is routed through setState, so the elapsed-time tracker follows
        // the streamer.
        @Override public void uiStateChanged(Streamer.UiState newState) {
            setState(getState(newState));
            Logger.logE("ERROR: Streamer UI listener get state = " + newState);
        }
    };

    /**
     * STOPPED means PAUSED unless the streamer reports failure, in which case it means ERROR; any
     * UI state not listed maps to IDLE.
     */
    private State getState(Streamer.UiState uiState) {
        State currentState = State.IDLE;
        switch (uiState) {
            case PLAYING:
                currentState = State.STARTED;
                break;
            case STOPPED:
                currentState = State.PAUSED;
                if(_streamer.didFail()) {
                    currentState = State.ERROR;
                    Logger.logE("ERROR: Streamer failed. State set to ERROR instead PAUSED");
                }
                break;
            case CONNECTING:
            case BUFFERING:
                currentState = State.PREPARING;
                break;
            case ERROR:
                currentState = State.ERROR;
                break;
            case REDIRECT:
                currentState = State.REDIRECT;
                break;
        }
        return currentState;
    }

    public void setStreamType(StreamingConsts.StreamType streamType) {
        _streamType = streamType;
    }

    private TimeTracker _tracker;

    private TimeTracker getTracker() {
        if(_tracker == null) {
            _tracker = new TimeTracker();
        }
        return _tracker;
    }

    public StreamerPlayerWrapper(Context context){
        super(context);
        _streamer = new Streamer();
        _streamer.setStreamType(_streamType);
        _streamer.setUiStateListener(_uiStateListener);
        setStreamType(StreamingConsts.StreamType.AAC);
        _currentVolume = 1; //set explicitly because setVolume skips it while there is no audio track
    }

    /**
     * Counts playback time by adding 300 to a counter every 300 ms on a single scheduler thread
     * while running. Time since the last tick is lost whenever counting is cancelled.
     */
    private class TimeTracker {
        private final ScheduledExecutorService _executor = Executors.newScheduledThreadPool(1);
        private ScheduledFuture _trackerTask;
        private static final long SAMPLE_INTERVAL = 300; // millisecond
        /**
         * Written on the executor thread and read by callers on other threads.
         */
        private volatile long _elapsedTime = 0;

        protected void trackElapsedTime() {
            // A new ticker is scheduled only if none is active, so repeated STARTED states do not
            // double-count.
            if (_trackerTask == null || _trackerTask.isCancelled()) {
                Runnable command = new Runnable() {
                    @Override public void run() {
                        _elapsedTime += SAMPLE_INTERVAL;
                    }
                };
                _trackerTask = _executor.scheduleAtFixedRate(command, SAMPLE_INTERVAL, SAMPLE_INTERVAL, TimeUnit.MILLISECONDS);
            }
        }

        protected void pauseElapsedTimeTrack() {

            if (_trackerTask != null){
                // cancel(false) lets an in-progress tick finish. The counter is kept, so a later
                // trackElapsedTime continues from it.
                _trackerTask.cancel(false);
            }
        }

        protected void resetElapsedTimeTrack() {
            pauseElapsedTimeTrack();
            _elapsedTime = 0;
        }

        protected long getElapsedTime() {
            return _elapsedTime;
        }
    }
}
