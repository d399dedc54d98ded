// Stand-in for ExoPlayer r2's DefaultBandwidthMeter (a type only: nothing reads a bandwidth estimate).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
}
