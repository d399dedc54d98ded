// Stand-in for ExoPlayer r2's OkHttpDataSourceFactory (okhttp extension): makes OkHttpDataSources over the given client.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.Call;

public final class OkHttpDataSourceFactory implements HttpDataSource.Factory {
    private final Call.Factory mCallFactory;
    private final String mUserAgent;

    /** Nothing reads transfers in the stand-in, so the listener goes unused. */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, TransferListener<? super DataSource> listener) {
        mCallFactory = callFactory;
        mUserAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new OkHttpDataSource(mCallFactory, mUserAgent);
    }
}
