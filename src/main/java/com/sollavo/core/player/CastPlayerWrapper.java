/*
 * Drives playback on a Google Cast receiver behind the PlayerWrapper interface and mirrors the
 * receiver's state into the inherited _currentState. The caller sets a URL while idle.
 * prepareAsync() then takes the RemoteMediaClient of the current cast session, registers this
 * object for media and session events, and loads a MediaInfo built from the current show and
 * station data, autoplaying from position 0. Transport calls (start, pause, seekTo, stop) are
 * gated on _currentState, while onStatusUpdated() moves the state to STARTED, PREPARING or PAUSED
 * from the receiver's reports. release() and reset() detach the listeners and drop the client.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.utils.ImageUtils;

import java.util.EnumSet;

/**
 * Receives callbacks from the cast framework in two roles: as a session listener, from the
 * constructor and again in each prepareAsync(), and as a media listener once a client exists.
 */
public class CastPlayerWrapper extends PlayerWrapper implements SessionManagerListener<Session>, RemoteMediaClient.Listener {

    /**
     * Written only by setDataSource() while IDLE and by changePlayedUrl(); its file extension
     * decides the content type in createMediaInfo().
     */
    private String _streamUrl;
    /**
     * Cached value returned by getVolume(); prepareAsync() resets it to 1 without sending a volume
     * to the receiver, and setVolume() updates it even when there is no client.
     */
    private float _currentVolume;

    private SessionManager _sessionManager;
    /**
     * Null until prepareAsync() finds a session with a client, and null again after release().
     */
    private RemoteMediaClient _remoteMediaClient;

    private Context context;

    public CastPlayerWrapper(Context context, SessionManager sessionManager) {
        super(context);
        this.context = context;
        _sessionManager = sessionManager;
        // The session manager may be null; then no listener is registered and prepareAsync() only
        // logs.
        if (_sessionManager != null) {
            _sessionManager.addSessionManagerListener(this);
        }
    }

    @Override
    public void setDataSource(String url) {
        // Outside IDLE the call is only logged and the old URL stays; to change it, either reset()
        // first, which returns the state to IDLE, or use changePlayedUrl().
        if (_currentState == State.IDLE) {
            _streamUrl = url;
        } else {
            Logger.logD("CastPlayer: Can't set stream URL while player in state " + _currentState);
        }
    }

    @Override
    public void bufferingOnLooseConnection(){
        // Only the inherited internetGone flag changes; nothing is sent to the receiver.
        internetGone = true;
    }

    @Override
    public void connectionBack(){
        internetGone = false;
    }

    @Override
    public String getDataSource(){
        return _streamUrl;
    }

    @Override
    public void prepareAsync() {
        // A URL, a session manager and a current cast session must all be present; otherwise
        // nothing is loaded, the state is unchanged and each missing piece is logged.
        if (_streamUrl != null && _sessionManager != null && _sessionManager.getCurrentCastSession() != null) {
            _currentVolume = 1;
            // stop() and release() drop the session listener: each load registers it once again
            _sessionManager.removeSessionManagerListener(this);
            _sessionManager.addSessionManagerListener(this);
            _remoteMediaClient = _sessionManager.getCurrentCastSession().getRemoteMediaClient();
            // A session without a remote media client leaves _remoteMediaClient null and loads
            // nothing, without any log.
            if (_remoteMediaClient != null) {
                _remoteMediaClient.addListener(this);
                // Autoplay is on and the start position is 0 ms. Only a failure changes the state,
                // to ERROR; success just logs, and the playing state arrives later through
                // onStatusUpdated().
                _remoteMediaClient.load(createMediaInfo(), true, 0)
                        .setResultCallback(new ResultCallbacks<RemoteMediaClient.MediaChannelResult>() {
                            @Override
                            public void onSuccess(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                                Log.e(CastPlayerWrapper.class.getSimpleName(), "Chromecast connected successfully");
                            }

                            @Override
                            public void onFailure(@NonNull Status status) {
                                Log.e(CastPlayerWrapper.class.getSimpleName(), "Chromecast connection failed." + status.getStatusMessage());
                                setState(State.ERROR);
                            }
                        });
            }
        } else {
            if (_streamUrl == null) {
                Log.e(CastPlayerWrapper.class.getSimpleName(), "Stream url cannot be null");
            }
            if (_sessionManager == null) {
                Log.e(CastPlayerWrapper.class.getSimpleName(), "Chromecast does not connected. SasstionManager is null.");
            }
            if (_sessionManager != null && _sessionManager.getCurrentCastSession() == null) {
                Log.e(CastPlayerWrapper.class.getSimpleName(), "Chromecast does not connected. Current session is null. Please make connection");
            }
        }
    }

    private MediaInfo createMediaInfo() {
        // Show and station info come from the shared data store; a null show or null station info
        // throws here, since only the logo lookup is guarded.
        final ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
        // The stream is announced as live only for a show that is both endless and live; anything
        // else is buffered.
        final boolean isLive = show.isEndless() && show.isLive();
        String logoUrl = "";

        // A failing logo lookup is printed and ignored, leaving logoUrl at its initial value.
        try {
            logoUrl = SollavoDataStore.getInstance().getClientFeatures().getStationLogoUrl();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        String title = SollavoDataStore.getInstance().getCurrentStationName();
        String subTitle = SollavoDataStore.getInstance().getCurrentStationInfo().getStrapline();
        int streamType = MediaInfo.STREAM_TYPE_BUFFERED;
        if (isLive) {
            streamType = MediaInfo.STREAM_TYPE_LIVE;
        }
        String mediaType = "audio/mpeg";

        // Content type comes from the text after the last dot: for .../live.m3u8 that is m3u8,
        // giving application/x-mpegURL. A URL without a dot yields lastIndexOf -1, so the whole
        // URL is compared. The comparison is case-sensitive, so M3U8 or any other ending keeps
        // audio/mpeg.
        String fileFormat = _streamUrl.substring(_streamUrl.lastIndexOf(".") + 1);
        if (fileFormat.equals("m3u8"))
            mediaType = "application/x-mpegURL";

        // Station name and strapline fill both the title/subtitle pair and the album artist/album
        // title pair, so a receiver showing either pair displays the same text.
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, subTitle);
        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, title);
        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, subTitle);
        mediaMetadata.addImage(new WebImage(Uri.parse(logoUrl)));
        if (ImageUtils.getResourceID("cast_image") > 0){
            mediaMetadata.addImage(new WebImage(Uri.parse(logoUrl)));
        }
        else {
            mediaMetadata.addImage(new WebImage(Uri.parse(logoUrl)));
        }
        // The stream URL also serves as the content ID of the media item.
        return new MediaInfo.Builder(_streamUrl)
                .setContentType(mediaType)
                .setStreamType(streamType)
                .setMetadata(mediaMetadata)
                .build();
    }

    @Override
    public boolean isPlaying() {
        // True only with a client and a current cast session, a state other than ERROR, and the
        // receiver itself reporting playing; _currentState alone is not enough.
        return _remoteMediaClient != null &&
                _sessionManager != null && _sessionManager.getCurrentCastSession() != null &&
                _currentState != State.ERROR && _remoteMediaClient.isPlaying();
    }

    @Override
    public boolean isSeekEnabled() {
        return true;
    }

    @Override
    public void pause() {
        // Pause is sent only from STARTED or PAUSED; the local state becomes PREPARING, and the
        // receiver's PAUSED report later arrives through onStatusUpdated().
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            _remoteMediaClient.pause();
            setState(State.PREPARING);
        }
    }

    @Override
    public void start() {
        Logger.logE("ERROR: start() with State = " + _currentState);
        // Play is sent only from these states, and STARTED is set at once without waiting for the
        // receiver. In any other state, STOPPED for example, nothing is sent, so playing again
        // needs a new load.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _remoteMediaClient.play();
            setState(State.STARTED);
        }
    }

    @Override
    public void stop() {
        Logger.logD("stop()");
        Logger.logE("ERROR: stop() with State = " + _currentState);
        // IDLE and ERROR are not in this set, so stop() does nothing there and the session
        // listener stays registered.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED,
                State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
            // Only a connected session has a receiver to stop; the local state stops either way.
            if (_sessionManager != null && _sessionManager.getCurrentCastSession() != null && _sessionManager.getCurrentCastSession().isConnected()) {
                _remoteMediaClient.stop();
            }
            if (_sessionManager != null) {
                // The listener is dropped here, so after stop() later session events no longer
                // reach this object until the next prepareAsync().
                _sessionManager.removeSessionManagerListener(this);
            }
            setState(State.STOPPED);
        }
    }

    @Override
    public void changePlayedUrl(String url) {
        // Stops and reloads on the current client regardless of state, autoplaying from 0. The
        // state is not changed and the load result is not observed. The URL is stored before the
        // load because createMediaInfo() reads _streamUrl.
        _remoteMediaClient.stop();
        _streamUrl = url;
        _remoteMediaClient.load(createMediaInfo(), true, 0);
    }

    @Override
    public void forcedStop() {
        // Unlike stop(), this stops the receiver without checking the session and keeps the
        // session listener registered.
        if (_remoteMediaClient != null) {
            _remoteMediaClient.stop();
            setState(State.STOPPED);
        }
    }

    @Override
    public void setInternetLost(boolean isItLost) {

    }

    @Override
    public void reset() {
        // release() drops the client and the session listener; the stream URL survives a reset.
        if (!_currentState.equals(State.IDLE)) {
            Logger.logD("reset()");
            release();
            setState(State.IDLE);
        }
    }

    @Override
    public void release() {
        // Removing the media listener ends the onStatusUpdated() callbacks, which read the client.
        // The state is left as it is; reset() sets IDLE after calling this.
        if (_remoteMediaClient != null) {
            _remoteMediaClient.removeListener(this);
            _remoteMediaClient = null;
        }
        if (_sessionManager != null) {
            _sessionManager.removeSessionManagerListener(this);
        }
        Logger.logD("release()");
    }

    @Override
    public void setPosition(int position) {
        Logger.logV("MPS setPosition" + " position: " + position + " player=" + _remoteMediaClient + " _currentState=" + _currentState);
        // A stopped player is sought directly; seekTo() below serves the other states, so the
        // receiver gets one seek.
        if (_remoteMediaClient != null && _currentState == State.STOPPED) {
            try {
                _remoteMediaClient.seek(position);
            } catch (Exception ex) {
                Logger.logV("MPS seekTo exception: " + ex);
            }

        }
        seekTo(position);
    }

    @Override
    public int getPosition() {
        // Position in ms is the receiver's estimate. At PLAYBACK_COMPLETE the duration is returned
        // instead, so with a duration of 180000 the position is 180000. Without a client, outside
        // these states or on an exception, the result is -1.
        if (_remoteMediaClient != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            int duration = getDuration();
            if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0)
                return duration;
            else {
                try {
                    return (int) _remoteMediaClient.getApproximateStreamPosition();
                } catch (Exception ex) {
                }
            }
        }
        return -1;
    }

    @Override
    public int getDuration() {
        if (_remoteMediaClient != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                // The receiver's duration in ms, cast from long to int; -1 without a client,
                // outside these states, or if the call throws.
                return (int) _remoteMediaClient.getStreamDuration();
            } catch (Exception ex) {
            }
        }
        return -1;
    }

    @Override
    public void setVolume(float newVolume, boolean influenceSystemVolume) {
        // influenceSystemVolume is not used; only the receiver stream volume is changed, once
        // prepareAsync() obtained a client.
        if (_remoteMediaClient != null) {
            _remoteMediaClient.setStreamVolume(newVolume);
        }
        _currentVolume = newVolume;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    public void seekTo(int msec) {
        // Other states, STOPPED included, drop the seek silently; setPosition() handles STOPPED on
        // its own.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _remoteMediaClient.seek(msec);
        }
    }

    @Override
    public void onStatusUpdated() {
        // Only PLAYING, BUFFERING and PAUSED are mapped; an idle or unknown receiver state leaves
        // _currentState unchanged.
        if (_remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            setState(State.STARTED);
        } else if (_remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING) {
            setState(State.PREPARING);
        } else if (_remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
            setState(State.PAUSED);
        }
    }

    @Override
    public void onMetadataUpdated() {

    }

    @Override
    public void onQueueStatusUpdated() {

    }

    @Override
    public void onPreloadStatusUpdated() {

    }

    @Override
    public void onSendingRemoteMediaRequest() {

    }

    @Override
    public void onSessionStarting(Session session) {

    }

    @Override
    public void onSessionStarted(Session session, String s) {

    }

    /**
     * A failed start, an ending session, a failed resume and a suspension all lead to stop(),
     * which also removes this session listener.
     */
    @Override
    public void onSessionStartFailed(Session session, int i) {
        stop();
    }

    @Override
    public void onSessionEnding(Session session) {
        stop();
    }

    @Override
    public void onSessionEnded(Session session, int i) {

    }

    @Override
    public void onSessionResuming(Session session, String s) {

    }

    @Override
    public void onSessionResumed(Session session, boolean b) {

    }

    @Override
    public void onSessionResumeFailed(Session session, int i) {
        stop();
    }

    @Override
    public void onSessionSuspended(Session session, int i) {
        // onSessionResumed() does nothing, so a suspended session that comes back is not restarted
        // here.
        stop();
    }
}
