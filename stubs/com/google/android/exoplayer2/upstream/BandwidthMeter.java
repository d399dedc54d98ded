// Stand-in for ExoPlayer r2's BandwidthMeter (a type only: nothing reads a bandwidth estimate).
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
