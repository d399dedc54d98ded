/*
 * Bottom player bar that shows the station, title and summary, and turns taps on its seven buttons
 * into calls on a single Listener. Which buttons show depends on state set from outside: the
 * player type and the continuous flag decide the seek and step buttons, but only once
 * setSeekControlsVisibility runs after they change; the playback state decides whether play or
 * pause shows. The volume receiver is registered on the view's context and is only dropped again
 * by volumeMonitoring(false).
 */
package com.sollavo.v2.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.sollavo.core.player.PlaybackService;
import com.bralevio.v2.rc.R;

/**
 * Player bar at the bottom of every drawer screen: station name, what is played, play or pause,
 * stop, 30 s seeks and (for videos) previous and next. Taps go to the Listener (the activity).
 */
public class MiniPlayerView extends LinearLayout implements View.OnClickListener {

    /**
     * LIVEPLAYER is the default; the type only matters for which seek and step buttons
     * setSeekControlsVisibility shows.
     */
    public enum PlayerType {
        LIVEPLAYER, POSTPLAYER, VIDEOPLAYER
    }

    /** Implemented by DrawerBaseActivity. */
    public interface Listener {
        void onPlayTapped();

        void onPauseTapped();

        void onStopTapped();

        void onBackwardTapped30();

        void onForwardTapped30();

        void onBackwardTapped();

        void onForwardTapped();
    }

    private Listener mListener;
    private PlayerType mPlayerType = PlayerType.LIVEPLAYER;
    /**
     * Like the player type, this takes effect on the next setSeekControlsVisibility call.
     */
    private boolean mContinuousPlay;
    /**
     * Non-null exactly while registered, so repeated volumeMonitoring calls with the same value
     * neither register twice nor unregister a receiver that isn't registered.
     */
    private BroadcastReceiver mVolumeReceiver;

    private TextView mStationName;
    private TextView mTitle;
    private TextView mSummary;
    private TextView mMuted;
    private View mPlay;
    private View mPause;
    private View mStop;
    private View mBackward30;
    private View mForward30;
    private View mBackward;
    private View mForward;

    public MiniPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot true makes the layout's views children of this LinearLayout, so the lookups
        // below find them here.
        LayoutInflater.from(context).inflate(R.layout.view_mini_player, this, true);
        mStationName = (TextView) findViewById(R.id.mini_player_station);
        mTitle = (TextView) findViewById(R.id.mini_player_title);
        mSummary = (TextView) findViewById(R.id.mini_player_summary);
        mMuted = (TextView) findViewById(R.id.mini_player_muted);
        mPlay = findViewById(R.id.mini_player_play);
        mPause = findViewById(R.id.mini_player_pause);
        mStop = findViewById(R.id.mini_player_stop);
        mBackward30 = findViewById(R.id.mini_player_backward30);
        mForward30 = findViewById(R.id.mini_player_forward30);
        mBackward = findViewById(R.id.mini_player_backward);
        mForward = findViewById(R.id.mini_player_forward);
        // All seven buttons share this view as click listener; onClick tells them apart by id.
        for (View button : new View[]{mPlay, mPause, mStop, mBackward30, mForward30, mBackward, mForward}) {
            button.setOnClickListener(this);
        }
        // Starts with play shown and pause hidden, and with all four seek and step buttons hidden,
        // as the default LIVEPLAYER type gives.
        setPlaybackState(PlaybackService.PlaybackState.INITIAL);
        setSeekControlsVisibility();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps made before setListener are dropped.
        if (mListener == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.mini_player_play) {
            mListener.onPlayTapped();
        } else if (id == R.id.mini_player_pause) {
            mListener.onPauseTapped();
        } else if (id == R.id.mini_player_stop) {
            mListener.onStopTapped();
        } else if (id == R.id.mini_player_backward30) {
            mListener.onBackwardTapped30();
        } else if (id == R.id.mini_player_forward30) {
            mListener.onForwardTapped30();
        } else if (id == R.id.mini_player_backward) {
            mListener.onBackwardTapped();
        } else if (id == R.id.mini_player_forward) {
            mListener.onForwardTapped();
        }
    }

    public PlayerType getPlayerType() {
        return mPlayerType;
    }

    public void setPlayerType(PlayerType playerType) {
        // Only stores the type; the buttons don't change until setSeekControlsVisibility runs.
        mPlayerType = playerType;
    }

    /**
     * Covers all seven buttons at once, hidden ones included.
     */
    public void setButtonsEnabling(boolean enabled) {
        for (View button : new View[]{mPlay, mPause, mStop, mBackward30, mForward30, mBackward, mForward}) {
            button.setEnabled(enabled);
        }
    }

    public void setContinuousPlay(boolean continuous) {
        mContinuousPlay = continuous;
    }

    /**
     * Live and continuous streams can't seek; previous and next step through videos only.
     */
    public void setSeekControlsVisibility() {
        // E.g. POSTPLAYER, not continuous: 30 s seeks shown, previous and next hidden;
        // VIDEOPLAYER, continuous: seeks hidden, previous and next shown.
        int seekVisibility = mPlayerType == PlayerType.LIVEPLAYER || mContinuousPlay ? GONE : VISIBLE;
        mBackward30.setVisibility(seekVisibility);
        mForward30.setVisibility(seekVisibility);
        int stepVisibility = mPlayerType == PlayerType.VIDEOPLAYER ? VISIBLE : GONE;
        mBackward.setVisibility(stepVisibility);
        mForward.setVisibility(stepVisibility);
    }

    public void setPlayed(String title, String summary) {
        mTitle.setText(title);
        mSummary.setText(summary);
        // An empty or null summary hides its line, leaving the title alone.
        mSummary.setVisibility(TextUtils.isEmpty(summary) ? GONE : VISIBLE);
    }

    public void setPlayerStationName(String stationName) {
        mStationName.setText(stationName);
    }

    /**
     * Pause is offered while playing or loading, play otherwise.
     */
    public void setPlaybackState(PlaybackService.PlaybackState state) {
        // Every other state, e.g. INITIAL, shows play.
        boolean running = state == PlaybackService.PlaybackState.PLAYING || state == PlaybackService.PlaybackState.LOADING;
        mPlay.setVisibility(running ? GONE : VISIBLE);
        mPause.setVisibility(running ? VISIBLE : GONE);
    }

    /**
     * Follows the service's volume broadcasts and shows "muted" at volume 0.
     */
    public void volumeMonitoring(boolean enabled) {
        if (enabled && mVolumeReceiver == null) {
            mVolumeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without the volume extra counts as volume 1 and so hides the
                    // muted label.
                    float volume = intent.getFloatExtra(PlaybackService.VOLUME_KEY, 1f);
                    mMuted.setVisibility(volume <= 0f ? VISIBLE : GONE);
                }
            };
            getContext().registerReceiver(mVolumeReceiver, new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_VOLUME_CHANGED));
        } else if (!enabled && mVolumeReceiver != null) {
            getContext().unregisterReceiver(mVolumeReceiver);
            mVolumeReceiver = null;
        }
    }

    /**
     * In video mode the controls work on the YouTube player: they show its state, and are
     * disabled while there is none.
     */
    public void joinToYouTube(YouTubePlayer youTubePlayer) {
        // A null player disables all buttons and shows play through the INITIAL state.
        setButtonsEnabling(youTubePlayer != null);
        setPlaybackState(youTubePlayer != null && youTubePlayer.isPlaying()
                ? PlaybackService.PlaybackState.PLAYING : PlaybackService.PlaybackState.INITIAL);
    }
}
