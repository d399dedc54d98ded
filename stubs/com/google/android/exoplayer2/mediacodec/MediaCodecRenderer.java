// Stand-in for ExoPlayer r2's MediaCodecRenderer (a type only: the stand-in player has no renderers).
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {
}
