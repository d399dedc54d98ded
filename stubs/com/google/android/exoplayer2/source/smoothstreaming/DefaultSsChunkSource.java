// Stand-in for ExoPlayer r2's DefaultSsChunkSource (its Factory is a type only: the stand-in reads the manifest URI alone).
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

public class DefaultSsChunkSource {
    public static final class Factory implements SsChunkSource.Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
