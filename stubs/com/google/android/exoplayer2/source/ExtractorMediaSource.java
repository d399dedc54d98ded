// Stand-in for ExoPlayer r2's ExtractorMediaSource: a progressive stream at a URI; opening retries up to the
// given count, then tells the event listener (on its handler) of the error before failing.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource extends MediaSource {
    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final int mMinLoadableRetryCount;
    private final Handler mEventHandler;
    private final EventListener mEventListener;

    /** The stand-in extracts nothing and caches nothing, so the extractors factory and cache key go unused. */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                int minLoadableRetryCount, Handler eventHandler, EventListener eventListener,
                                String customCacheKey) {
        super(uri, dataSourceFactory);
        mMinLoadableRetryCount = minLoadableRetryCount;
        mEventHandler = eventHandler;
        mEventListener = eventListener;
    }

    @Override
    public long open(DataSource dataSource) throws IOException {
        // Up to count+1 opens, back to back; ExoPlayer waits between tries and reports each error.
        for (int retries = 0; ; retries++) {
            try {
                return super.open(dataSource);
            } catch (final IOException e) {
                if (retries >= mMinLoadableRetryCount) {
                    mEventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mEventListener.onLoadError(e);
                        }
                    });
                    throw e;
                }
            }
        }
    }
}
