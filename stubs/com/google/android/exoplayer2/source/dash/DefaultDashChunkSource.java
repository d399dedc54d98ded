// Stand-in for ExoPlayer r2's DefaultDashChunkSource (its Factory is a type only: the stand-in reads the manifest URI alone).
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public class DefaultDashChunkSource {
    public static final class Factory implements DashChunkSource.Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
