// Stand-in for ExoPlayer r2's DefaultTrackSelector (a type only: the stand-in player has no tracks to select).
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
