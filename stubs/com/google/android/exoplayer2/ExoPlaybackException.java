// Stand-in for ExoPlayer r2's ExoPlaybackException: a playback failure, carrying the message of the load error
// behind it (e.g. "Response code: 429").
package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * Unlike ExoPlayer's, this has no type field.
 */
public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
