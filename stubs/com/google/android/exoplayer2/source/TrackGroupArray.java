// Stand-in for ExoPlayer r2's TrackGroupArray (a type only: the stand-in player reports no tracks).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
