/*
 * Base class of the player back ends: it keeps the current state, starting at IDLE, and passes
 * every change set through setState to one listener. Subclasses implement all the playback control
 * and decide which states each call may move between.
 */
package com.sollavo.core.player;

import android.content.Context;

/**
 * Common base of the player back ends PlaybackService drives. A wrapper keeps its own state and
 * reports every change to the StateListener (PlaybackService).
 */
public abstract class PlayerWrapper {
    public enum State {
        /**
         * REDIRECT and PREPARED are part of the shared state set even where a given back end never
         * reports them.
         */
        IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE, ERROR, REDIRECT
    }

    public interface StateListener {
        /**
         * extra is always null when called from setState.
         */
        void onStateChanged(PlayerWrapper playerWrapper, State newState, String extra);
    }

    protected Context _context;
    protected State _currentState;
    /** True while the connection is gone; wrappers then report buffering instead of errors. */
    protected boolean internetGone;

    /**
     * One listener only; setStateListener replaces any earlier one, and null stops the reports.
     */
    private StateListener mStateListener;

    public PlayerWrapper(Context context) {
        _context = context;
        _currentState = State.IDLE;
    }

    public abstract void setDataSource(String url);

    public abstract String getDataSource();

    public abstract void prepareAsync();

    public abstract boolean isPlaying();

    public abstract boolean isSeekEnabled();

    public abstract void seekTo(int msec);

    public abstract void pause();

    public abstract void start();

    public abstract void stop();

    public abstract void forcedStop();

    public abstract void changePlayedUrl(String url);

    public abstract void setInternetLost(boolean isItLost);

    public abstract void bufferingOnLooseConnection();

    public abstract void connectionBack();

    public abstract void reset();

    public abstract void release();

    public abstract void setPosition(int position);

    public abstract int getPosition();

    public abstract int getDuration();

    public abstract void setVolume(float volume, boolean influenceSystemVolume);

    public abstract float getVolume();

    public State getState() {
        return _currentState;
    }

    protected void setState(State newState) {
        // The state is stored before the listener runs, so a listener calling getState already
        // sees newState.
        _currentState = newState;
        // Read once into a local, so the null check and the call use the same listener.
        StateListener listener = mStateListener;
        if (listener != null) {
            listener.onStateChanged(this, newState, null);
        }
    }

    public void setStateListener(StateListener listener) {
        mStateListener = listener;
    }
}
