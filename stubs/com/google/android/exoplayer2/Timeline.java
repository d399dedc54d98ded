// Stand-in for ExoPlayer r2's Timeline: the one window of a stream SimpleExoPlayer plays. The stand-in reads
// the stream without decoding it, so it can't seek in it: the window is neither seekable nor dynamic. Its duration
// is what the stream's length takes at the rate the player reads, C.TIME_UNSET when the length is not known.
package com.google.android.exoplayer2;

public final class Timeline {
    public static final class Window {
        public boolean isSeekable;
        public boolean isDynamic;
    }

    final long durationMs;

    Timeline(long durationMs) {
        this.durationMs = durationMs;
    }

    public Window getWindow(int windowIndex, Window window) {
        // Always false here, unlike ExoPlayer's real windows.
        window.isSeekable = false;
        window.isDynamic = false;
        return window;
    }
}
