// Stand-in for ExoPlayer r2's DefaultLoadControl: SimpleExoPlayer loads as it plays, so it has nothing to tune.
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {
}
