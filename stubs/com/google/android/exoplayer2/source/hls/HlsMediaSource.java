// Stand-in for ExoPlayer r2's HlsMediaSource: an HLS stream; the stand-in reads its playlist URI as the media.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource extends MediaSource {
    /** The stand-in reads the URI alone and reports no load events, so the other arguments go unused. */
    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, int minLoadableRetryCount,
                          Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
        super(uri, dataSourceFactory);
    }
}
