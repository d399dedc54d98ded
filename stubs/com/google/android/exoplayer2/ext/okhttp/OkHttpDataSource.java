// Stand-in for ExoPlayer r2's OkHttpDataSource (okhttp extension): one GET with the user agent; a non-2xx answer
// fails the open with "Response code: N"; the open answers the Content-Length, -1 (C.LENGTH_UNSET) without one.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDataSource implements HttpDataSource {
    private final Call.Factory mCallFactory;
    private final String mUserAgent;
    private Response mResponse;
    private InputStream mStream;

    public OkHttpDataSource(Call.Factory callFactory, String userAgent) {
        mCallFactory = callFactory;
        mUserAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Request request = new Request.Builder()
                .url(dataSpec.uri.toString())
                .header("User-Agent", mUserAgent)
                .build();
        mResponse = mCallFactory.newCall(request).execute();
        if (!mResponse.isSuccessful()) {
            int responseCode = mResponse.code();
            close();
            // The real OkHttpDataSource throws InvalidResponseCodeException, an IOException
            // subclass that also carries the code and headers; this stub throws a plain
            // IOException with the same message.
            throw new IOException("Response code: " + responseCode);
        }
        mStream = mResponse.body().byteStream();
        return mResponse.body().contentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return mStream.read(buffer, offset, readLength);
    }

    @Override
    public void close() {
        if (mResponse != null) {
            mResponse.close();
            mResponse = null;
            mStream = null;
        }
    }
}
