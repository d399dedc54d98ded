// Stand-in for ExoPlayer r2's DashChunkSource (a type only: the stand-in reads the manifest URI alone).
package com.google.android.exoplayer2.source.dash;

public interface DashChunkSource {
    interface Factory {
    }
}
