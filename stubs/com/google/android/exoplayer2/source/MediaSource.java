// Stand-in for ExoPlayer r2's MediaSource: here a source is the URI SimpleExoPlayer reads, opened through the
// source's data source factory.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public abstract class MediaSource {
    private final Uri mUri;
    private final DataSource.Factory mDataSourceFactory;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        mUri = uri;
        mDataSourceFactory = dataSourceFactory;
    }

    /** A data source to open the media in; the caller reads and closes it. */
    public DataSource createDataSource() {
        return mDataSourceFactory.createDataSource();
    }

    /** Opens the media (called on the player's loading thread); returns its length in bytes, or C.LENGTH_UNSET. */
    public long open(DataSource dataSource) throws IOException {
        return dataSource.open(new DataSpec(mUri));
    }
}
