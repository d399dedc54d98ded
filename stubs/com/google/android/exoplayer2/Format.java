// Stand-in for ExoPlayer r2's Format (a type only: the stand-in player reports no formats).
package com.google.android.exoplayer2;

public final class Format {
}
