// Stand-in for ExoPlayer r2's LoadControl (a type only: the stand-in player needs no buffering policy).
package com.google.android.exoplayer2;

public interface LoadControl {
}
