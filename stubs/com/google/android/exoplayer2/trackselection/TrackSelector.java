// Stand-in for ExoPlayer r2's TrackSelector: with no tracks to select, its selections never go stale, so the
// invalidation listener is never called.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    public final void init(InvalidationListener listener) {
    }
}
