// Stand-in for ExoPlayer r2's ExoPlayerFactory: makes a SimpleExoPlayer bound to the calling thread's looper.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    /** The stand-in player has no tracks to select and loads as it plays, so selector and load control go unused. */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
