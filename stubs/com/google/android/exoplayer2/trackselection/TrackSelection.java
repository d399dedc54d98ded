// Stand-in for ExoPlayer r2's TrackSelection (a type only: the stand-in player has no tracks to select).
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {}
}
