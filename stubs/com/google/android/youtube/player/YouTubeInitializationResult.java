// Stand-in for the YouTube Player API's YouTubeInitializationResult: why a player could not be made.
package com.google.android.youtube.player;

/** No constants: the stand-in player is always available, so initialization never fails. */
public enum YouTubeInitializationResult {
}
