// Stand-in for ExoPlayer r2's Timeline: the one window of a stream SimpleExoPlayer plays. The stand-in reads
// the stream without decoding it, so it can't tell its length or seek in it: the window is neither seekable nor dynamic.
package com.google.android.exoplayer2;

public final class Timeline {
    public static final class Window {
        public boolean isSeekable;
        public boolean isDynamic;
    }

    Timeline() {
    }

    public Window getWindow(int windowIndex, Window window) {
        window.isSeekable = false;
        window.isDynamic = false;
        return window;
    }
}
