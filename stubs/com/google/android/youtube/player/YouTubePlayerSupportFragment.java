// Stand-in for the YouTube Player API's YouTubePlayerSupportFragment: a support Fragment that hands out a player.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * initialize() delivers onInitializationSuccess with a stand-in player on the main looper once the
 * fragment is created (at once if it already is). The view is a black area where a video would be
 * drawn; no renderer is rebuilt.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private YouTubePlayer.OnInitializedListener mListener;
    private StandInYouTubePlayer mPlayer;
    private boolean mCreated;

    /**
     * developerKey is ignored here, whereas the YouTube Player API uses it to identify the app.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        mListener = listener;
        if (mCreated) {
            deliverPlayer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCreated = true;
        if (mListener != null) {
            deliverPlayer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void onDestroy() {
        mCreated = false;
        mHandler.removeCallbacksAndMessages(null);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    private void deliverPlayer() {
        final YouTubePlayer.OnInitializedListener listener = mListener;
        mListener = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.release();
                }
                mPlayer = new StandInYouTubePlayer();
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, mPlayer, false);
            }
        });
    }
}
