// Stand-in for ExoPlayer r2's DefaultDataSource: http(s) URIs go to the base data source, others (file, content,
// android.resource) are read through the ContentResolver.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource implements DataSource {
    private final Context mContext;
    private final DataSource mBaseDataSource;
    private InputStream mLocalStream;

    public DefaultDataSource(Context context, DataSource baseDataSource) {
        mContext = context;
        mBaseDataSource = baseDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return mBaseDataSource.open(dataSpec);
        }
        // ExoPlayer sends unknown schemes to the base source and reports the length of local data;
        // this stub sends every non-http(s) URI to the ContentResolver with the length unknown.
        mLocalStream = mContext.getContentResolver().openInputStream(dataSpec.uri);
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return mLocalStream != null ? mLocalStream.read(buffer, offset, readLength) : mBaseDataSource.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        if (mLocalStream != null) {
            mLocalStream.close();
            mLocalStream = null;
        } else {
            mBaseDataSource.close();
        }
    }
}
