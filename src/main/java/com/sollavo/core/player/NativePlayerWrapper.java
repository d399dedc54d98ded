/*
 * Wraps one MediaPlayer at a time behind the PlayerWrapper state machine. prepareAsync releases
 * any old player, builds a new one for the stored URL and reports PREPARING. The player callbacks
 * then report STARTED, PLAYBACK_COMPLETE or ERROR. Each control method checks the current state
 * first, so a call the player would reject in that state is skipped. The internetGone flag, set by
 * bufferingOnLooseConnection and cleared by internetGain, turns a player error into silent
 * buffering.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import com.sollavo.core.utils.Logger;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Plays a stream with the platform's android.media.MediaPlayer: on-demand shows, HLS and prerolls.
 * Like the other wrappers it goes PREPARING while the player prepares and STARTED once it plays.
 */
public class NativePlayerWrapper extends PlayerWrapper implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Null before the first prepare and after release. Each prepareAsync makes a new instance.
     */
    private MediaPlayer mPlayer;
    private String mStreamUrl;
    /**
     * Kept across player instances and applied in onPrepared, so a volume set before or between
     * prepares still takes effect.
     */
    private float mVolume = 1f;

    public NativePlayerWrapper(Context context) {
        super(context);
    }

    /**
     * The connection is back; PlaybackService plays the stream again right after.
     */
    public void internetGain() {
        // Clears the flag, so a later onError reports ERROR again.
        internetGone = false;
    }

    @Override
    public void setDataSource(String url) {
        // The URL is only taken in IDLE; in any other state the call is logged and ignored.
        // changePlayedUrl sets the URL without this check.
        if (_currentState == State.IDLE) {
            mStreamUrl = url;
        } else {
            Logger.logD("NativePlayer: Can't set stream URL while player in state " + _currentState);
        }
    }

    @Override
    public String getDataSource() {
        return mStreamUrl;
    }

    @Override
    public void prepareAsync() {
        if (mStreamUrl == null) {
            Logger.logE("NativePlayer: stream url cannot be null");
            return;
        }
        // Drops the previous player first, so only one MediaPlayer is held at a time. release
        // leaves _currentState unchanged.
        release();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Holds a partial wake lock while playing, so the CPU keeps running with the screen off.
        mPlayer.setWakeMode(_context, PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        try {
            mPlayer.setDataSource(mStreamUrl);
            // Reported before prepareAsync, so the listener sees PREPARING before onPrepared can
            // move the state on.
            setState(State.PREPARING);
            mPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Logger.logE("NativePlayer: can't open " + mStreamUrl + ": " + e);
            setState(State.ERROR);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A new player starts at full volume, so the stored volume is applied before start.
        mp.setVolume(mVolume, mVolume);
        mp.start();
        // Goes straight to STARTED; this class never reports PREPARED.
        setState(State.STARTED);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(State.PLAYBACK_COMPLETE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.logE("NativePlayer: error what=" + what + " extra=" + extra);
        // while the connection is gone the failure is expected; the state stays PREPARING
        if (!internetGone) {
            setState(State.ERROR);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && _currentState == State.STARTED && mPlayer.isPlaying();
    }

    @Override
    public boolean isSeekEnabled() {
        // getDuration gives -1 outside the listed states, so seeking is enabled only when the
        // player reports a positive duration.
        return getDuration() > 0;
    }

    @Override
    public void seekTo(int msec) {
        if (mPlayer != null && EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            mPlayer.seekTo(msec);
        }
    }

    @Override
    public void pause() {
        // PAUSED is accepted too, so a repeated pause does no harm.
        if (mPlayer != null && EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            mPlayer.pause();
            setState(State.PAUSED);
        }
    }

    @Override
    public void start() {
        if (mPlayer != null && EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            mPlayer.start();
            setState(State.STARTED);
        }
    }

    @Override
    public void stop() {
        if (mPlayer != null && EnumSet.of(State.PREPARING, State.PREPARED, State.STARTED, State.PAUSED,
                State.PLAYBACK_COMPLETE).contains(_currentState)) {
            stopPlayer();
            setState(State.STOPPED);
        }
    }

    @Override
    public void forcedStop() {
        // Unlike stop, this reports STOPPED in any state, even with no player.
        if (mPlayer != null) {
            stopPlayer();
        }
        setState(State.STOPPED);
    }

    private void stopPlayer() {
        try {
            // MediaPlayer.stop throws IllegalStateException in some states; the error is logged
            // and the caller still reports STOPPED.
            mPlayer.stop();
        } catch (IllegalStateException e) {
            Logger.logE("NativePlayer: stop in state " + _currentState + ": " + e);
        }
    }

    @Override
    public void changePlayedUrl(String url) {
        mStreamUrl = url;
        // prepareAsync releases the old player, so the new URL plays in a fresh MediaPlayer
        // whatever the current state.
        prepareAsync();
    }

    /**
     * Nothing to do here: on a lost connection PlaybackService pauses this player and calls
     * bufferingOnLooseConnection, and internetGain when the connection is back.
     */
    @Override
    public void setInternetLost(boolean isItLost) {
    }

    @Override
    public void bufferingOnLooseConnection() {
        // Skipped while already PREPARING or in ERROR. Otherwise the flag is set and PREPARING is
        // reported, so a following onError keeps the buffering state instead of ERROR.
        if (!EnumSet.of(State.PREPARING, State.ERROR).contains(_currentState)) {
            internetGone = true;
            setState(State.PREPARING);
        }
    }

    @Override
    public void connectionBack() {
        internetGain();
    }

    @Override
    public void reset() {
        if (_currentState != State.IDLE) {
            // Releases the player but keeps mStreamUrl, so a later prepareAsync without
            // setDataSource replays the same stream.
            release();
            setState(State.IDLE);
        }
    }

    @Override
    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void setPosition(int position) {
        seekTo(position);
    }

    @Override
    public int getPosition() {
        if (mPlayer != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            int duration = getDuration();
            // At completion the full duration is returned, e.g. 180000 ms, rather than the
            // player's last position. Outside the listed states the result is -1.
            if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                return duration;
            }
            return mPlayer.getCurrentPosition();
        }
        return -1;
    }

    @Override
    public int getDuration() {
        if (mPlayer != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            return mPlayer.getDuration();
        }
        return -1;
    }

    @Override
    public void setVolume(float volume, boolean influenceSystemVolume) {
        // Stored even without a player, so the next prepare picks it up.
        mVolume = volume;
        if (mPlayer != null) {
            mPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public float getVolume() {
        return mVolume;
    }
}
