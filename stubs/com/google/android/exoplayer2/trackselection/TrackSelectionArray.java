// Stand-in for ExoPlayer r2's TrackSelectionArray (a type only: the stand-in player reports no tracks).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
