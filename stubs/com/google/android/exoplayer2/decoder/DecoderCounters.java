// Stand-in for ExoPlayer r2's DecoderCounters (a type only: the stand-in player decodes nothing).
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
}
