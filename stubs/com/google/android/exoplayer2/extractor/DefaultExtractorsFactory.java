// Stand-in for ExoPlayer r2's DefaultExtractorsFactory (a type only: the stand-in player extracts nothing).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
