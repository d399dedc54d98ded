// Stand-in for ExoPlayer r2's DefaultDataSourceFactory: makes DefaultDataSources over the base factory's data sources.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context mContext;
    private final DataSource.Factory mBaseDataSourceFactory;

    /** Nothing reads transfers in the stand-in, so the listener goes unused. */
    public DefaultDataSourceFactory(Context context, TransferListener<? super DataSource> listener,
                                    DataSource.Factory baseDataSourceFactory) {
        mContext = context;
        mBaseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource(mContext, mBaseDataSourceFactory.createDataSource());
    }
}
