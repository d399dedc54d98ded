// Stand-in for ExoPlayer r2's TransferListener (a type only: nothing reads the transfers).
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
