// Stand-in for ExoPlayer r2's MediaSource: here a source is the URI SimpleExoPlayer reads, opened through the
// source's data source factory.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public interface MediaSource {
    /** Opens the media (called on the player's loading thread); the caller reads and closes it. */
    DataSource open() throws IOException;
}
