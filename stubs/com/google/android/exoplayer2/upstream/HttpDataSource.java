// Stand-in for ExoPlayer r2's HttpDataSource: a DataSource over HTTP; open fails with "Response code: N" on a non-2xx answer.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
    }
}
