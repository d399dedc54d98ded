/*
 * Adapts a SimpleExoPlayer to the PlayerWrapper contract by turning the wrapper's State calls into
 * ExoPlayer calls and turning player callbacks back into setState. prepareAsync builds the track
 * selector, the player, the OkHttp-backed data sources and a media source chosen from the URL's
 * file extension; ExoPlayer and media-source events then drive the state. A watchdog runnable
 * re-posted every second on the wrapper's handler counts seconds spent buffering and rebuilds the
 * player at ten. The flags isError, internetLost and internetGone pause the watchdog or ignore
 * player errors while a failure or lost connection is already known. Callers set a URL while IDLE
 * and then call prepareAsync; reset returns to IDLE so a new URL is accepted, and changePlayedUrl
 * swaps the URL on a live player.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.utils.Logger;

import java.io.IOException;
import java.util.EnumSet;

import okhttp3.OkHttpClient;

public class ExoPlayerWrapper extends PlayerWrapper implements ExoPlayer.EventListener, AudioRendererEventListener, AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener, TrackSelector.InvalidationListener {

    private static final String TAG = "ExoPlayerWrapper";
    /**
     * Static, so one bandwidth estimate is shared by every wrapper instance and survives player
     * rebuilds; the metered data sources report transfers to it and the adaptive track selection
     * reads it.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    public static final String PLAYBACK_ACTION = "playbackAction";

    /**
     * Read by prepareAsync and changePlayedUrl; while it is null, prepareAsync logs and builds
     * nothing.
     */
    private String _streamUrl;
    private SimpleExoPlayer _player;
    private float _currentVolume;
    private MediaCodecRenderer _audioTrackRenderer;
    /**
     * Created in prepareAsync on the calling thread's Looper; media sources deliver their load
     * events to this wrapper through it.
     */
    private Handler mainHandler;
    private DefaultTrackSelector trackSelector;
    /**
     * Metered factory used for media data and chunks; it captures okHttpClient and userAgent as
     * they were when prepareAsync built it.
     */
    private DataSource.Factory mediaDataSourceFactory;
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;
    /**
     * Passed to the HLS and extractor sources as their minimum number of load retries before an
     * error is reported.
     */
    private static final int MIN_LOAD_RETRY_COUNT = 5;

    private String userAgent;
    private OkHttpClient okHttpClient;

    /**
     * The handler field initializer has already run when this body executes, so the first watchdog
     * tick is scheduled one second after construction, before any player exists.
     */
    public ExoPlayerWrapper(Context context) {
        super(context);
        handler.postDelayed(bufferingListener, 1000);
    }

    @Override
    public void setDataSource(String streamUrl) {
        // Only an IDLE wrapper takes a new URL; in any other state the call is logged and the old
        // URL stays, so callers reset() first.
        if (_currentState == State.IDLE) {
            _streamUrl = streamUrl;
        } else {
            Logger.logD("ExoPlayer: Can't set stream URL while player in state "+_currentState);
        }
    }

    /**
     * Seconds counted while the player reports STATE_BUFFERING; it returns to zero only on an
     * error or lost internet, after a restart, or when playback reaches ready with play-when-ready
     * set.
     */
    private int bufferingSecsCount = 0;
    /**
     * Set by player and load errors and cleared only when playback reaches ready; while true, the
     * watchdog keeps its count at zero.
     */
    private boolean isError = false;
    /**
     * Set from outside through setInternetLost; it holds the watchdog at zero and lets buffering
     * move the state to PREPARING.
     */
    private boolean internetLost = false;
    // Checks once per second and restarts the player after 10 seconds of continuous buffering
    Runnable bufferingListener = new Runnable() {
        @Override
        public void run() {
            // A known error or a lost connection already explains the buffering, so a rebuild
            // would not help and the count is cleared.
            if (isError || internetLost) {
                bufferingSecsCount = 0;
            } else {
                if (_player != null && _player.getPlaybackState() == ExoPlayer.STATE_BUFFERING) {
                    bufferingSecsCount++;
                }
                // Because the count is not cleared when buffering ends, ten ticks spent buffering
                // in total, for example six and then four with ready-but-paused between them,
                // still trigger a rebuild.
                if (bufferingSecsCount >= 10) {
                    Log.d(TAG, "Player in buffering already 10 seconds. Start reinit player.");
                    restartPlayer();
                    bufferingSecsCount = 0;
                }
            }
            // Reposts itself while the player lives: release() removes the callback and prepareAsync()
            // posts it again, also when restartPlayer() above has done both.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Created when the wrapper is constructed, so it is bound to the constructing thread's Looper,
     * and the watchdog runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * stop() brings the state to STOPPED only from the states it lists, release() drops the
     * player, and prepareAsync() builds a fresh one from the same _streamUrl; the state returns to
     * STARTED only once the new player reports ready.
     */
    private void restartPlayer() {
        Log.d(TAG, "1) Stop current playing");
        stop();
        Log.d(TAG, "2) Release current player");
        release();
        Log.d(TAG, "3) Reinit player");
        prepareAsync();
    }

    /**
     * Wraps the HTTP factory in DefaultDataSourceFactory, which also serves local and content
     * URIs; okHttpClient and userAgent must already be set, as prepareAsync does before the first
     * call.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return new DefaultDataSourceFactory(_context,
                useBandwidthMeter ? BANDWIDTH_METER : null,
                buildHttpDataSourceFactory(useBandwidthMeter));
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return new OkHttpDataSourceFactory(okHttpClient, userAgent, useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public void prepareAsync() {

        // No player is created without a URL, so every later call that needs _player must cope
        // with it being null.
        if (_streamUrl == null) {
            Logger.logE("ExoPlayer: stream url cannot be null");
        } else {
            // Remove-then-post keeps a single pending watchdog tick even when prepareAsync is
            // called again.
            mainHandler = new Handler();
            handler.removeCallbacks(bufferingListener);
            handler.postDelayed(bufferingListener, 1000);

            // The meter the data sources report their transfers to
            TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);

            // Each prepare gets a new selector; init registers this wrapper as its invalidation
            // listener, whose callback does nothing.
            trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            trackSelector.init(this);
            LoadControl loadControl = new DefaultLoadControl();

            _player = ExoPlayerFactory.newSimpleInstance(_context, trackSelector, loadControl);

            _player.addListener(this);
            _player.setAudioDebugListener(this);
            // Playback starts on its own once the source is ready; onPlayerStateChanged then sets
            // STARTED.
            _player.setPlayWhenReady(true);

            _currentVolume = 1.0f;

            userAgent = Util.getUserAgent(_context, TAG);

            // A new client is built on every prepare, including each watchdog restart, and it
            // follows HTTP redirects.
            okHttpClient = new OkHttpClient.Builder()
                    .followRedirects(true)
                    .build();

            // Must run after okHttpClient and userAgent are assigned, because the factory captures
            // their values now.
            mediaDataSourceFactory = buildDataSourceFactory(true);

            MediaSource mediaSource = buildMediaSource(Uri.parse(_streamUrl), null);
            // Both flags true reset the position and the player's state, so a rebuilt player
            // starts from the beginning of the new source.
            _player.prepare(mediaSource, true, true);
        }
    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {

        // Only the last path segment is inspected because every caller passes a null override:
        // "live.m3u8" gives HLS, "a.mpd" DASH, "a.ism" Smooth Streaming, and "song.mp3", an empty
        // segment or anything else gives TYPE_OTHER.
        int type = Util.inferContentType(!TextUtils.isEmpty(overrideExtension) ? "." + overrideExtension
                : (!TextUtils.isEmpty(uri.getLastPathSegment()) ? uri.getLastPathSegment() : ""));

        MediaSource mediaSource;
        switch (type) {
            case C.TYPE_OTHER:
                // Progressive media is read by the default extractors; load errors arrive at the
                // single-argument onLoadError.
                return new ExtractorMediaSource(uri, mediaDataSourceFactory, new DefaultExtractorsFactory(),
                        MIN_LOAD_RETRY_COUNT, mainHandler, this, null);
            case C.TYPE_DASH:
                // The manifest is fetched without the bandwidth meter and the chunks with it, so
                // manifest requests do not affect the bandwidth estimate; the SS case below does
                // the same.
                mediaSource = new DashMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mainHandler, this);
                break;
            case C.TYPE_SS:
                mediaSource = new SsMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), mainHandler, this);
                break;
            case C.TYPE_HLS:
                // HLS loads playlists and segments through the metered factory; its load events
                // arrive at the adaptive-source callbacks.
                mediaSource = new HlsMediaSource(uri, mediaDataSourceFactory, MIN_LOAD_RETRY_COUNT, mainHandler, this);
                break;

            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }

        return mediaSource;
    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        Log.d(TAG, "Exoplayer V2. onAudioEnabled");
    }

    @Override
    public void onAudioSessionId(int audioSessionId) {
        Log.d(TAG, "Exoplayer V2. onAudioSessionId");
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Log.d(TAG, "Exoplayer V2. onAudioDecoderInitialized");
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        Log.d(TAG, "Exoplayer V2. onAudioInputFormatChanged");
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        Log.d(TAG, "Exoplayer V2. onAudioTrackUnderrun");
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        Log.d(TAG, "Exoplayer V2. onAudioDisabled");
    }

    @Override
    public void changePlayedUrl(String playUrl) {

        // The state is not checked or changed here; an existing player is reused with its client
        // and data source factory, and only the source is rebuilt.
        _streamUrl = playUrl;
        if (_player != null) {
            // create a media source based on stream URL
            MediaSource mediaSource = buildMediaSource(Uri.parse(_streamUrl), null);
            _player.stop();
            _player.seekTo(0);
            // resetPosition is false, so the player keeps the position just set by seekTo(0) and
            // the new stream starts from zero.
            _player.prepare(mediaSource, false, true);
            _player.setPlayWhenReady(true);
        } else {
            // Without a player this is a full prepare, which builds the player, client and data
            // sources from the new URL.
            prepareAsync();
        }
    }

    @Override
    public boolean isPlaying() {
        // A ready player that is paused, or a wrapper in ERROR, does not count as playing.
        return _player != null && _currentState != State.ERROR && _player.getPlaybackState() == ExoPlayer.STATE_READY && _player.getPlayWhenReady();
    }

    @Override
    public void seekTo(int position) {
        // _player is called without a null check, so these states are assumed to exist only while
        // a player does.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.seekTo(position);
        }
    }

    @Override
    public boolean isSeekEnabled() {
        boolean isSeekable = false;
        Timeline timeline = _player.getCurrentTimeline();

        if (timeline != null) {
            int windowIndex = _player.getCurrentWindowIndex();

            // Live streams give dynamic windows, so seeking is turned off for them even when the
            // window itself reports a seekable range.
            Timeline.Window window = timeline.getWindow(windowIndex, new Timeline.Window());
            if (window.isDynamic) {
                // dynamic windows are treated as not seekable
                isSeekable = false;
            } else {
                isSeekable = window.isSeekable;
            }
        }

        return isSeekable;
    }

    @Override
    public void pause() {
        // Pausing from other states, such as PREPARING, is ignored, so the player can start once
        // it becomes ready.
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            _player.setPlayWhenReady(false);
            setState(State.PAUSED);
        }
    }

    @Override
    public void start() {
        Logger.logE("ERROR: start() with State = " + _currentState);
        // Setting play-when-ready also resumes a paused or completed player; from other states the
        // call is only logged.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.setPlayWhenReady(true);
            setState(State.STARTED);
        }
    }

    @Override
    public void forcedStop() {
        // Unlike stop(), this sets STOPPED from any state and leaves the position unchanged.
        if (_player != null) {
            _player.stop();
        }
        setState(State.STOPPED);
    }

    @Override
    public void setInternetLost(boolean isItLost) {
        // Read by the watchdog and by onPlayerStateChanged; it is separate from internetGone,
        // which only gates onPlayerError.
        internetLost = isItLost;
    }

    @Override
    public void stop() {
        Logger.logD("stop()");
        Logger.logE("ERROR: stop() with State = " + _currentState);
        // PREPARING is included so a connection still loading can be stopped; IDLE, ERROR and
        // REDIRECT fall through. _player may be null here too: none made yet, or release() dropped it.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
            if (_player != null) {
                _player.stop();

                // Rewinding means a later start() plays from the beginning rather than from where
                // playback stopped.
                _player.seekTo(0);
            }

            setState(State.STOPPED);
        }
    }

    @Override
    public void reset() {
        // release() drops the player; returning to IDLE is what lets setDataSource accept a new
        // URL.
        if (!_currentState.equals(State.IDLE)) {
            Logger.logD("reset()");
            release();
            setState(State.IDLE);
        }
    }

    @Override
    public void release() {
        if (_player != null) {
            // Removing the listener first stops the old player's late callbacks from changing this
            // wrapper's state.
            _player.removeListener(this);
            final ExoPlayer playerToRelease = _player;

            // ExoPlayer.release() can block, so it runs on its own thread; the local copy keeps
            // the reference after _player is cleared below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    playerToRelease.release();
                    Logger.logE("ERROR: ExoPlayer. 'release' ");
                }
            }).start();
            // The state is left unchanged here; callers such as reset() and stop() set it
            // themselves.
            _player = null;
            trackSelector = null;
        }
        handler.removeCallbacks(bufferingListener);
        Logger.logD("release()");
    }

    @Override
    public void setPosition(int position) {
        Logger.logV("MPS setPosition position: " + position + " player=" + _player + " _currentState=" + _currentState);
        if (_player != null) {
            // Unlike seekTo, STOPPED is allowed here and seek exceptions are logged and swallowed.
            if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
                try {
                    _player.seekTo(position);
                } catch (Exception ex) {
                    Logger.logV("MPS seekTo exception: " + ex);
                }
            }
        }
    }

    @Override
    public int getPosition() {
        if (_player != null) {
            if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
                int duration = getDuration();
                // After completion the end of the track is reported: with a known duration of
                // 180000 ms this returns 180000, not the player's own position.
                if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                    return duration;
                } else {
                    try {
                        return (int) _player.getCurrentPosition();
                    } catch (Exception ignored) { }
                }
            }
        }
        return -1;
    }

    @Override
    public int getDuration() {
        if (_player != null) {
            if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
                try {
                    long duration = _player.getDuration();
                    // An unknown length (C.TIME_UNSET) is -1, as without a player
                    return duration == C.TIME_UNSET ? -1 : (int) duration;
                } catch (Exception ignored) { }
            }
        }
        return -1;
    }

    @Override
    public void setVolume(float volume, boolean isStreamVolume) {
        Logger.logD("ExoPlayerWrapper setVolume volume=" + volume);
        // _player is not null-checked, so this is only valid after prepareAsync has built a
        // player; prepareAsync sets the stored volume back to 1.0.
        _player.setVolume(volume);
        _currentVolume = volume;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onLoadingChanged(boolean b) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // Play-when-ready with STATE_READY is the only path to STARTED from the player; it also
        // clears the watchdog count and the error flag.
        if (playWhenReady && playbackState == ExoPlayer.STATE_READY) {
            Logger.logE("ERROR: onPlayerStateChanged() set state to STARTED");
            setState(State.STARTED);
            bufferingSecsCount = 0;
            isError = false;
        }

        if (playbackState == ExoPlayer.STATE_ENDED) {
            setState(State.PLAYBACK_COMPLETE);
        }

        // With the internet marked lost, a return to buffering reports PREPARING instead of
        // leaving the wrapper in STARTED.
        if (playbackState == ExoPlayer.STATE_BUFFERING & internetLost) {
            Log.e(TAG, "onPlayerStateChanged() set state to PREPARING");
            setState(State.PREPARING);
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // While internetGone is true, errors are ignored: no state change, and isError stays
        // unset.
        if (!internetGone) {
            if (PlaybackService.getInstance().getShouldStopFlag()) {
                PlaybackServiceHelper.stop(_context, PlaybackDataStore.getInstance().isPlayedShowLive());
            }
            // Any error message containing the substring "429" goes to REDIRECT rather than ERROR;
            // a null or empty message gives ERROR.
            if (e!= null && !TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("429")) {
                setState(State.REDIRECT);
            } else {
                setState(State.ERROR);
            }
            Logger.logE("ERROR: Exoplayer got an error "+e.getMessage());
            // Holds the watchdog at zero so a failed stream is not rebuilt every ten seconds;
            // playback reaching ready clears it.
            isError = true;
        }
    }

    @Override
    public void onPositionDiscontinuity() {
        Log.d(TAG, "ExoPlayerWrapper:  onPositionDiscontinuity");
    }

    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadStarted");
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCompleted");
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCanceled");
    }

    @Override
    public void bufferingOnLooseConnection() {
        Logger.logD("Internet connection gone");
        Logger.logE("ERROR: Exoplayer. Internet connection gone. Player state: " + getState());
        // A wrapper already PREPARING or in ERROR keeps its state and leaves internetGone
        // unchanged.
        if (!EnumSet.of(State.PREPARING, State.ERROR).contains(getState())) {
            internetGone = true;
            setState(State.PREPARING);
        }
    }

    @Override
    public void connectionBack() {
        // Only clears the flag; the state is not changed here and stays as the player's next
        // callback leaves it.
        internetGone = false;
    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {

        // Load errors on adaptive sources show as PREPARING, and isError stops the watchdog until
        // playback reaches ready again.
        setState(State.PREPARING);
        Log.d(TAG, "ExoPlayerWrapper: AdaptiveMediaSourceEvents.onLoadError " + ((error != null) ? error.getMessage() : "UNKNOWN"));
        isError = true;
    }

    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
        Log.d(TAG, "ExoPlayerWrapper:  onUpstreamDiscarded");
    }

    @Override
    public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
        Log.d(TAG, "ExoPlayerWrapper:  onDownstreamFormatChanged");
    }

    @Override
    public void onTrackSelectionsInvalidated() {

    }

    @Override
    public void onLoadError(IOException error) {
        Logger.logE("ERROR: ExtractorMediaSourcesEvents. Load error " + ((error != null) ? error.getMessage() : "UNKNOWN"));
        // Unlike the adaptive-source onLoadError, the state is not changed; only the watchdog is
        // held.
        isError = true;
    }
}
