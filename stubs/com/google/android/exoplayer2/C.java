// Stand-in for ExoPlayer r2's C: the content types Util.inferContentType answers, the unset time and length.
package com.google.android.exoplayer2;

public final class C {
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    /** A time (such as a duration) that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** A length (such as a stream's, in bytes) that is not known. */
    public static final long LENGTH_UNSET = -1;
}
