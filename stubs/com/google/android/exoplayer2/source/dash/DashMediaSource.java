// Stand-in for ExoPlayer r2's DashMediaSource: a DASH stream; the stand-in reads its manifest URI as the media.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource extends MediaSource {
    /** The stand-in reads the URI alone and reports no load events, so the other arguments go unused. */
    public DashMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
                           DashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
                           AdaptiveMediaSourceEventListener eventListener) {
        super(uri, dataSourceFactory);
    }
}
