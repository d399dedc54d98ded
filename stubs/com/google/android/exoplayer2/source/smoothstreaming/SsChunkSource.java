// Stand-in for ExoPlayer r2's SsChunkSource (a type only: the stand-in reads the manifest URI alone).
package com.google.android.exoplayer2.source.smoothstreaming;

public interface SsChunkSource {
    interface Factory {
    }
}
