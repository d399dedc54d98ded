/*
 * Runs audio playback as a media browser service: intents from onStartCommand, media button events
 * and browser clients become calls to play, pause and stop, which drive one PlayerWrapper at a
 * time. getWrapperClass picks the wrapper type from the Cast session, the ExoPlayer flag, the
 * stream type, continuity and whether a preroll is playing, and getPlayerWrapper swaps the wrapper
 * whenever that choice changes. Each wrapper reports back through onStateChanged, which broadcasts
 * the state while the app is in front, holds the Wi-Fi lock, schedules reconnects and the idle
 * stop timer on a single-thread executor, saves playback positions and moves to the next show when
 * on-demand content completes. Audio focus changes, a one second volume poll and a one second
 * connectivity poll feed the same play, pause and stop paths.
 */
package com.sollavo.core.player;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnEndRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.auto.PackageValidator;
import com.sollavo.v2.auto.utils.CarHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Registered as its own audio focus listener, location client callback and PlayerWrapper state
 * listener, so focus changes, location connection events and every wrapper's state changes all
 * arrive on this one instance.
 */
public class PlaybackService extends MediaBrowserServiceCompat implements
        AudioManager.OnAudioFocusChangeListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, PlayerWrapper.StateListener {

    /**
     * Posts each volume poll tick; the runnable reposts itself every VOLUME_MONITOR_RATE_MS while
     * sampleVolume is true.
     */
    private final Handler volumeHandler = new Handler();
    /**
     * Posts each connectivity check; startInternetMonitoring reposts itself every 1000 ms while
     * shouldMonitoring holds and the wrapper is not a StreamerPlayerWrapper.
     */
    private final Handler internetHandler = new Handler();
    /**
     * Set by the connectivity poll on the first offline tick, and cleared when the monitor replays
     * the stream after the network returns, when the 30 tick limit stops playback, or by PLAY and
     * RESUME intents.
     */
    private boolean doReconnect = false;
    /**
     * Counts one-second connectivity ticks without a network; reset to 0 by ACTION_PLAY and by a
     * replay from the monitor, and compared with MAXIMUM_RECONNECT_TIMER.
     */
    private int stopReconnectTimer = 0;
    /**
     * Limits the error broadcast sent before an automatic reconnect to once; ACTION_PLAY clears it
     * again.
     */
    private boolean lostConnectionHasBeenShowed = false;

    /**
     * True while playback is paused.
     */
    private boolean isPaused;

    /**
     * Only assigned in onCreate, and returned by getInstance.
     */
    private static PlaybackService instance = null;

    /**
     * Created lazily by lockWifi and kept for the service's lifetime; held while the wrapper is in
     * an active state.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Last preroll response from the on play request handler, or null.
     */
    PrerollModel preroll;
    public static final String IS_PREROLL_KEY = "IS_PREROLL_KEY";
    /**
     * Starts true and is set by the PLAY intent extra and by changePlayedParams. It makes play
     * restart rather than resume, selects the Streamer wrapper, arms the 30 s idle stop on pause,
     * allows auto reconnect and stops positions being saved per url.
     */
    private boolean isContinuous;
    private final static String LOG_TAG = "PlaybackService: ";
    /**
     * Wall clock time in ms of the last on play request that was allowed to return a preroll;
     * compared with AdsManager.getAdTimeInterval in sendOnPlayRequest(boolean).
     */
    private long mLastPrerollRequestTime;
    private String prerollUrl;
    /**
     * contentStreamUrl is the main program stream, while currentStreamUrl is whatever was last
     * handed to play, which may be the preroll; isPlayingPreroll compares the latter with
     * prerollUrl.
     */
    private String contentStreamUrl;
    private StreamingConsts.StreamType contentStreamType;
    private StreamingConsts.StreamType prerollUrlType;
    private String currentStreamUrl;
    private StreamingConsts.StreamType currentStreamUrlType;
    /**
     * Pending reconnect from attemptReconnect; while it is not done, getPlaybackState reports an
     * ERROR state as LOADING.
     */
    private ScheduledFuture<?> scheduledReconnect;
    /**
     * Reconnect attempts since the last PREPARED or STARTED state or new PLAY intent;
     * shouldAutoReconnect gives up at MAXIMUM_RECONNECT_ATTEMPTS.
     */
    private int autoReconnectAttemptCount;
    /**
     * Becomes true only when the content stream, not the preroll, reaches PREPARED or STARTED;
     * reconnects are attempted only after that, so a stream that never opened is not retried.
     */
    private boolean hadAnySuccess;
    /**
     * Source extra from the PLAY intent, passed to the data store to find the posts and shows
     * lists used when on-demand content completes.
     */
    private String source;
    /**
     * Location client connected from onCreate; once connected, the last known location is stored
     * before on play requests and before end requests.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * True after a CAN_DUCK focus loss lowered the volume, so the next focus gain restores
     * previousAudioVolume; requestAudioFocus clears it.
     */
    private boolean audioDidDuck;
    /**
     * Checks media browser callers in onGetRoot.
     */
    PackageValidator mPackageValidator;

    /**
     * True if ExoPlayer should be used instead of the Streamer lib
     */
    private boolean shouldUseExoPlayer = false;

    /**
     * True if we lost audio focus due to transient audio focus
     */
    private boolean isAudioFocusLost;

    /**
     * The player volume from before muting
     */
    private float previousAudioVolume;

    /**
     * True if the mute is sticky and audio focus changes are ignored
     */
    private boolean isMuteSticky;

    /**
     * Set through setForcedStop and cleared by PLAY and RESUME; while true, play refuses to start
     * unless the current wrapper is a NativePlayerWrapper, and stop calls forcedStop instead of
     * stop on the wrapper.
     */
    private boolean isForcedStop;

    /**
     * Keeps the connectivity poll running; PLAY and RESUME set it, PAUSE and stop clear it, and
     * the poll clears it itself when it stops playback after too long offline.
     */
    private boolean shouldMonitoring;

    /**
     * Actions handled in onStartCommand; any other action, including the empty string from an
     * unhandled media key, falls through the switch with no effect.
     */
    public static final String ACTION_PLAY = "com.sollavo.core.player.action.PLAY";
    public static final String ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE";
    public static final String ACTION_STOP = "com.sollavo.core.player.action.STOP";
    public static final String ACTION_VOLUME_SET = "com.sollavo.core.player.action.VOLUME_SET";
    public static final String ACTION_MUTE = "com.sollavo.core.player.action.MUTE";
    public static final String ACTION_UNMUTE = "com.sollavo.core.player.action.UNMUTE";
    public static final String ACTION_RESUME = "com.sollavo.core.player.action.RESUME";
    public static final String EXTRA_CONNECTED_CAST = "com.example.android.uamp.CAST_NAME";
    /**
     * Intent extra keys read by parseIntent and the volume action; stream and preroll types travel
     * as StreamType int values.
     */
    public static final String SOURCE_KEY = "SOURCE_KEY";
    public static final String STREAM_URL_KEY = "STREAM_URL_KEY";
    public static final String STREAM_TYPE_KEY = "STREAM_TYPE_KEY";
    public static final String VOLUME_KEY = "VOLUME_KEY";
    public static final String PREROLL_DURATION_KEY = "PREROLL_DURATION_KEY";
    public static final String PREROLL_IMAGE_URL_KEY = "PREROLL_IMAGE_URL_KEY";
    public static final String PREROLL_CLICK_URL_KEY = "PREROLL_CLICK_URL_KEY";
    public static final String PREROLL_URL_KEY = "PREROLL_URL_KEY";
    public static final String PREROLL_TYPE_KEY = "PREROLL_TYPE_KEY";
    public static final String NOTIFICATION_CONTINUOUS_KEY = "NOTIFICATION_CONTINUOUS_KEY";

    /**
     * Broadcast actions and extras for the app's UI; state broadcasts carry a PlaybackState value,
     * and onStateChanged sends them only while shouldSendBroadcast holds.
     */
    public static final String MESSAGE_PLAYBACK_STATE_CHANGED = "com.sollavo.playback.STATE_CHANGED";
    public static final String MESSAGE_PLAYBACK_STATE_REDIRECT = "com.sollavo.playback.STATE_REDIRECT";
    public static final String MESSAGE_PLAYBACK_STATION_SWITCHED = "com.sollavo.playback.STATION_SWITCHED";
    public static final String MESSAGE_PLAYBACK_VOLUME_CHANGED = "com.sollavo.playback.VOLUME_CHANGED";
    public static final String PLAYBACK_STATE_KEY = "PLAYBACK_STATE_KEY";

    public static final String PLAYBACK_ERROR_KEY = "PLAYBACK_ERROR_KEY";

    public static final String PLAYBACK_STATE_EXTRA_KEY = "PLAYBACK_STATE_EXTRA_KEY";
    // base reconnect delay in seconds, multiplied by the attempt number
    private static final long MIN_RECONNECT_DELAY_INTERVAL = 3;
    /**
     * With the 3 s base delay this gives waits of 3, 6, 9 and 12 s before attempts one to four.
     */
    private static final int MAXIMUM_RECONNECT_ATTEMPTS = 4;
    /**
     * Last seen system music stream volume; set in onCreate and updated by the volume poll so each
     * change is reported once as a difference.
     */
    private int currentAudioStreamVolume;

    /**
     * Shared flag set true whenever a stream reaches PREPARED or STARTED and settable through
     * setShouldReload; while false, saveLatestPlayedStation skips saving in on-demand-only mode.
     */
    static boolean shouldReload = true;
    /**
     * Root id returned by onGetRoot; getMediaItemsById lists the stations under it.
     */
    private static final String MEDIA_ID_ROOT = "sollavo.media.root";

    /**
     * Offline ticks of the one-second connectivity poll after which playback is stopped, about 30
     * s.
     */
    private static final int MAXIMUM_RECONNECT_TIMER = 30;
    /**
     * Owns the media session; its token is set in onCreate and every play, pause, stop and state
     * change is forwarded to it.
     */
    private MediaSessionUtils mMediaSessionUtils;
    /**
     * Null when CastContext could not be obtained in onCreate; getWrapperClass then never chooses
     * the Cast wrapper.
     */
    private SessionManager sessionManager;
    /**
     * Extras attached to the media session; onCreate fills in the slot reservation flags.
     */
    private Bundle mSessionExtras;


    /**
     * UI-facing state. convert maps PREPARING to LOADING, STARTED to PLAYING, STOPPED to INITIAL,
     * keeps ERROR and REDIRECT, and turns IDLE, PAUSED, PLAYBACK_COMPLETE, PREPARED and any other
     * state into PAUSED.
     */
    public enum PlaybackState {
        INITIAL, LOADING, PLAYING, PAUSED, ERROR, REDIRECT;

        public static PlaybackState convert(PlayerWrapper.State state) {
            switch (state) {
                case PREPARING:
                    return LOADING;
                case STARTED:
                    return PLAYING;
                case STOPPED:
                    return INITIAL;
                case ERROR:
                    return ERROR;
                case REDIRECT:
                    return REDIRECT;
                case IDLE:
                case PAUSED:
                case PLAYBACK_COMPLETE:
                case PREPARED:
                default:
                    return PAUSED;
            }
        }
    }

    /**
     * Read from the STOP intent and passed to mMediaSessionUtils.onStop to mark a stop made while
     * switching stations.
     */
    private boolean isStationSwitching;

    /**
     * sampleVolume keeps the volume poll alive; monitoredVolume is the player volume seen on the
     * previous tick, so a broadcast is sent only when it changes.
     */
    private boolean sampleVolume;
    private float monitoredVolume;

    /**
     * Pending idle stop from updateStopTimer. The executor's single thread runs this timer and the
     * reconnect timers, whose runnables post the real work back to the main looper.
     */
    private ScheduledFuture scheduledStop;
    private ScheduledExecutorService executor;
    /**
     * 1000 ms between volume poll ticks.
     */
    private static final int VOLUME_MONITOR_RATE_MS = (int) TimeUnit.SECONDS.toMillis(1);

    private static final String TAG = PlaybackService.class.getSimpleName();
    private PlayerWrapper playerWrapper;

    // plays the preroll if the on play response has one, otherwise the content stream
    private ModelRequest.ResponseHandler mOnPlayHandler = new ModelRequest.ResponseHandler() {
        // The model is cast to PrerollModel; a null model or an empty audio url leaves no preroll
        // and the content stream plays. The preroll url is stored before play so isPlayingPreroll
        // and getWrapperClass recognise it.
        @Override
        public void onSuccess(ModelRequest request, Model model) {
            preroll = (PrerollModel) model;
            prerollUrl = preroll != null ? preroll.getAudioUrl() : null;
            prerollUrlType = preroll != null ? preroll.getAudioType() : null;
            if (!TextUtils.isEmpty(prerollUrl)) {
                play(prerollUrl, prerollUrlType);
            } else {
                play(contentStreamUrl, contentStreamType);
            }
        }

        @Override
        public void onFailure(ModelRequest request, Throwable error, String content) {
            // A failed request does not block playback: the content stream starts without a
            // preroll.
            play(contentStreamUrl, contentStreamType);
        }
    };


    /**
     * Sets up the media session first so its token exists for browser clients, then Cast, audio,
     * the executor and the location client. The music stream volume read here is the baseline the
     * volume poll compares against, and the content type defaults to AAC until an intent says
     * otherwise.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logD(LOG_TAG + "onCreate");
        mMediaSessionUtils = new MediaSessionUtils(PlaybackService.this);
        setSessionToken(mMediaSessionUtils.useForAndroidAuto());

        Intent sessionIntent = new Intent(SollavoApplication.getAppContext(), TabsBaseActivity.class);
        // Request code 99 with FLAG_UPDATE_CURRENT reuses and updates one pending intent that
        // opens TabsBaseActivity from the media session.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 99 /*request code*/,
                sessionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mMediaSessionUtils.setPendingIntent(pi);

        mSessionExtras = new Bundle();
        CarHelper.setSlotReservationFlags(mSessionExtras, true, true, true);
        mMediaSessionUtils.setParams(mSessionExtras);
        // The session starts in the paused state before any player exists.
        mMediaSessionUtils.onStateChanged(PlayerWrapper.State.PAUSED, false);
        // Any exception here leaves sessionManager null, which getWrapperClass treats as no Cast
        // session.
        try {
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
        } catch (Exception e) {
            e.printStackTrace();
            sessionManager = null;
        }

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        currentAudioStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        instance = this;
        // Focus set up is delegated to CompatFroyo before any play call requests focus.
        CompatFroyo.createAudioFocus();
        // One thread serves both the idle stop timer and the reconnect timers.
        this.executor = Executors.newScheduledThreadPool(1);
        mPackageValidator = new PackageValidator(this);
        this.isContinuous = true;
        this.contentStreamType = StreamingConsts.StreamType.AAC;
        this.autoReconnectAttemptCount = 0;
        this.hadAnySuccess = false;
        isForcedStop = false;
        buildGoogleApiClient();

    }

    /**
     * Only the MediaBrowserService action gets a binder; before returning it the data store is
     * asked for client features, the current show and the playing songs, and the session is marked
     * as driven by a browser client. Any other bind returns null and clears that mark.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "Playback service onBind has been called");

        IBinder result = null;
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction())) {
            // first of all try to make sure data is loaded or not
            if (SollavoDataStore.getInstance().getClientFeatures() == null) {
                // Client features are fetched only when not yet loaded; the true argument is
                // passed as it stands.
                SollavoDataStore.getInstance().getClientFeatures(true);
            }
            SollavoDataStore.getInstance().getCurrentShow();
            SollavoDataStore.getInstance().getPlayingSongs();
            mMediaSessionUtils.setAndroidAutoPlay(true);
            result = super.onBind(intent);
        } else {
            mMediaSessionUtils.setAndroidAutoPlay(false);
        }
        return result;
    }

    /**
     * Set before a stop so the wrapper gets forcedStop; play stays blocked until PLAY or RESUME
     * clears it.
     */
    public void setForcedStop(boolean isStop) {
        isForcedStop = isStop;
    }

    @Override
    public String getPackageName() {
        return super.getPackageName();
    }

    /**
     * Media button intents are first handed to the session, then mapped to one of the actions.
     * ACTION_PLAY reads its extras before the player type is chosen, because getWrapperClass
     * depends on isContinuous, the stream type and the preroll url. START_NOT_STICKY means the
     * system does not recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand has been called");
        MediaButtonReceiver.handleIntent(mMediaSessionUtils.getMediaSession(), intent);

        try {
            String action = intent.getAction();


            Log.d(TAG, "onStartCommand action: " + action);

            // Headset and media keys become one of the ACTION_ strings, or an empty string that
            // matches no case below.
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                action = parseMediaIntent(intent);
            }
            if (ACTION_PLAY.equals(action)) {
                // the stream to play decides the back end below
                parseIntent(intent);
            }

            // A null client features object throws NullPointerException here, which the catch
            // below turns into stopSelf.
            shouldUseExoPlayer = SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer();
            // Forced back off below JELLY_BEAN whatever the client features say.
            if (shouldUseExoPlayer && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                shouldUseExoPlayer = false;
                Logger.logE("ERROR: PlaybackService. The version of Android OS is less then JELLY_BEAN. shouldUseExoplayer = false.");
            }

            // When the wanted wrapper is the Streamer one but the processor is not ARM, ExoPlayer
            // is used instead above JELLY_BEAN; on JELLY_BEAN itself the Streamer choice stays.
            if (!shouldUseExoPlayer) {
                if (!isAllowedProcessorArchitecture(getWrapperClass())) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        shouldUseExoPlayer = true;
                    }
                }
            }

            // A null action makes this string switch throw NullPointerException, caught below.
            switch (action) {
                case ACTION_PLAY:
                    Logger.logV("PlaybackService PLAY action");
                    Logger.logV("PlaybackService playedShow" + PlaybackDataStore.getInstance().getPlayedShow());
                    isForcedStop = false;
                    lostConnectionHasBeenShowed = false;
                    // prerollUrl was just set by parseIntent, so a PLAY intent with a preroll
                    // extra plays the preroll first; onStateChanged moves on to the content when
                    // it completes or fails.
                    boolean hasPreroll = prerollUrl != null;
                    if (hasPreroll) {
                        play(prerollUrl, prerollUrlType);
                    } else {
                        play(contentStreamUrl, contentStreamType);
                    }
                    stopReconnectTimer = 0;
                    // Sent without a handler, so its response cannot start a preroll; playback has
                    // already begun above.
                    sendOnPlayRequest();
                    Logger.logE("ERROR: onStartCommand with ACTION_PALY doReconnect = " + doReconnect);
                    // Clears any offline state from an earlier session before the connectivity
                    // poll starts again.
                    doReconnect = false;
                    shouldMonitoring = true;
                    startInternetMonitoring();
                    break;
                case ACTION_PAUSE:
                    pause();
                    Logger.logE("ERROR: onStartCommand with ACTION_PAUSE");
                    shouldMonitoring = false;
                    break;
                case ACTION_RESUME:
                    isForcedStop = false;
                    // A paused preroll is resumed as the preroll; otherwise
                    // sendOnPlayRequest(false) plays the content stream at once, because
                    // usePreroll is false.
                    if (isPlayingPreroll()) {
                        play(prerollUrl, prerollUrlType);
                    } else {
                        sendOnPlayRequest(false);
                    }
                    Logger.logE("ERROR: Start playing in onStartCommand with ACTION_RESUME");
                    doReconnect = false;
                    shouldMonitoring = true;
                    startInternetMonitoring();
                    break;
                case ACTION_STOP:
                    // Defaults to false when the extra is absent.
                    isStationSwitching = intent.getBooleanExtra("isStationSwitch", false);
                    Logger.logE("ERROR: Came action = ACTION_STOP");
                    // a stop asked for ends a pause for a transient focus loss: the focus gain won't play again
                    isAudioFocusLost = false;
                    stop();
                    break;
                case ACTION_VOLUME_SET:
                    // A missing extra reads as -1 and is ignored, and so is 0: only volumes above
                    // zero are applied, and the system volume may follow. For example 0.5f sets
                    // half volume, while 0f leaves the volume as it is.
                    float targetVolume = intent.getFloatExtra(VOLUME_KEY, -1);

                    if (targetVolume > 0f) {
                        setVolume(targetVolume, true);
                    }
                    break;
                case ACTION_MUTE:
                    // Sticky mute: focus changes are ignored until unmute. 0.001f is used as the
                    // muted volume.
                    mute(true, 0.001f);
                    break;
                case ACTION_UNMUTE:
                    unmute();
                    break;
            }
        } catch (NullPointerException e) {
            // Any NullPointerException in action handling stops the service.
            Logger.logE("PlaybackService: onStartCommand - null pointer exception");
            e.printStackTrace();
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    /**
     * The volume poll is stopped first, then stop saves the position and releases the player and
     * focus, then the location client and media session are torn down before the superclass.
     */
    @Override
    public void onDestroy() {
        Logger.logD("Playback service onDestroy");
        stopVolumeMonitoring();
        Logger.logE("ERROR: Call stop() in onDestroy");
        stop();
        // The client may still be connecting; only a connected client is disconnected here.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        mMediaSessionUtils.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logD("PlaybackService onUnbind");
        Logger.logE("ERROR: PlaybackService onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Each new location connection refreshes the stored last known location.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        setCurrentLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Only key down events are mapped, so each press yields one action and the key up yields an
     * empty string. HEADSETHOOK starts playback only when paused and is otherwise ignored; PLAY
     * becomes RESUME, so it replays the current stream instead of reading new extras. A missing
     * key event gives code -1 and an empty result.
     */
    private String parseMediaIntent(Intent intent) {
        KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        int code = (key != null ? key.getAction() : -1);
        Log.d(TAG, "Key event action: " + MediaSessionUtils.actionToString(code));

        if (code == KeyEvent.ACTION_DOWN) {
            int keycode = key.getKeyCode();
            Log.d(TAG, "Key event code: " + MediaSessionUtils.keyCodeToString(keycode));
            switch (keycode) {
                case KeyEvent.KEYCODE_HEADSETHOOK: {
                    // Mapped to ACTION_PLAY, so parseIntent runs on this media button intent; it
                    // carries no stream extras, so the content url, type and continuity stay as
                    // they were, but prerollUrl and source become null.
                    if (isPaused)
                        return ACTION_PLAY;
                    break;
                }

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    return ACTION_RESUME;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    return ACTION_PAUSE;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    return ACTION_STOP;

            }
        }
        return "";
    }

    /**
     * Builds a location-only client with this service as both callback listeners and starts
     * connecting at once; onConnected then stores the location.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Returns the instance set by the latest onCreate, or null before the first one.
     */
    public static PlaybackService getInstance() {
        return instance;
    }

    /**
     * Plays the given stream. any other streams will be stopped.
     *
     * @param streamUrl the url of the stream to be played
     */
    public void play(String streamUrl, StreamingConsts.StreamType streamType) {
        // While a forced stop is in effect only an existing NativePlayerWrapper may start. Any
        // exception, including one from the wrapper, is reported as an ERROR state so the
        // reconnect logic can react.
        try {
            if (!isForcedStop || playerWrapper instanceof NativePlayerWrapper) {
                // Starting playback ends any pending resume after a transient focus loss.
                isAudioFocusLost = false;
                // A null url does nothing at all: no wrapper, focus or session change.
                if (streamUrl != null) {
                    // Are they trying to play a different stream or the same one?
                    boolean wasPreroll = isPlayingPreroll();
                    // wasPreroll was read before currentStreamUrl changes, so it describes the
                    // stream that was playing, while getPlayerWrapper below already sees the new
                    // url and picks the wrapper for it.
                    currentStreamUrl = streamUrl;
                    currentStreamUrlType = streamType;

                    PlayerWrapper playerWrapper = getPlayerWrapper();
                    if (playerWrapper != null) {
                        // Only the Streamer wrapper takes the stream type; the others get just the
                        // url.
                        if (playerWrapper.getClass() == StreamerPlayerWrapper.class) {
                            StreamerPlayerWrapper streamerPlayerWrapper = (StreamerPlayerWrapper) playerWrapper;
                            streamerPlayerWrapper.setStreamType(streamType);
                        }
                        // Continuous content, a different url or a non paused player is restarted
                        if ((isContinuous && !wasPreroll) || !(streamUrl.equals(playerWrapper.getDataSource())) ||
                                !(playerWrapper.getState() == PlayerWrapper.State.PAUSED)) {
                            // For example, on-demand content paused on the same url resumes
                            // through start, while a continuous stream that was not a preroll is
                            // always reset and prepared again.
                            Logger.logE("ERROR: player will be restarted in PlaybackService.play(). Is it forced = " + isForcedStop);
                            // The wrapper is reset and given the url before prepareAsync; the
                            // states that follow arrive through onStateChanged.
                            playerWrapper.reset();

                            playerWrapper.setDataSource(streamUrl);
                            playerWrapper.prepareAsync();
                        } else {
                            Logger.logE("ERROR: player will be start.");
                            playerWrapper.start();
                        }
                        Log.d(TAG, "Play called for [" + playerWrapper + "]");
                        // Focus is requested after the wrapper is started or preparing, which also
                        // clears audioDidDuck.
                        requestAudioFocus();
                        isPaused = false;
                        mMediaSessionUtils.onPlay();

                    }
                }
            } else {
                Logger.logE("ERROR: Exit from play, because still forced stop - " + isForcedStop);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Uses the field, not the local wrapper, so the error goes through the same auto
            // reconnect path as wrapper errors.
            onStateChanged(playerWrapper, PlayerWrapper.State.ERROR, null);
        }
    }

    /**
     * True only between a successful pause and the next play or stop.
     */
    public boolean getIsPaused() {
        return isPaused;
    }

    /**
     * Only the Streamer wrapper is checked; every other class is allowed. The check is a
     * case-insensitive substring match for arm on os.arch, so a value such as armv7l passes and
     * x86 does not.
     */
    private boolean isAllowedProcessorArchitecture(Class playerWrapperClass) {
        // The Streamer player is only allowed on ARM processor architecture
        boolean isAllowed = true;
        if (playerWrapperClass.equals(StreamerPlayerWrapper.class)) {
            String arch = System.getProperty("os.arch");
            isAllowed = arch.toLowerCase().contains("arm");
        }
        return isAllowed;
    }

    /**
     * changing content which is played
     *
     * @param streamUrl     the url of the stream to be played
     * @param streamType    the type of the stream to be played
     * @param newPrerollUrl the preroll audio url
     * @param prerollType   the preroll audio type
     * @param continuous    true if the content is a continuous stream
     */
    public void changePlayedParams(String streamUrl, StreamingConsts.StreamType streamType, String newPrerollUrl,
                                   StreamingConsts.StreamType prerollType, boolean continuous) {
        // Switches content while the service keeps running, as when on-demand content completes.
        // An empty or null url keeps the previous content url, but the type, preroll and
        // continuity always replace the old ones. The wrapper is marked PREPARING, an on play
        // request goes out without a handler, and the wrapper is then asked to change its url.
        if (streamUrl != null && streamUrl.length() > 0) {
            this.contentStreamUrl = streamUrl;
            this.currentStreamUrl = streamUrl;
        }
        this.isContinuous = continuous;
        this.contentStreamType = streamType;
        this.currentStreamUrlType = streamType;
        this.prerollUrl = newPrerollUrl;
        this.prerollUrlType = prerollType;

        // getPlayerWrapper may replace the wrapper here, since the new continuity, type and
        // preroll can change getWrapperClass.
        getPlayerWrapper().setState(PlayerWrapper.State.PREPARING);

        OnPlayRequest request = new OnPlayRequest();
        request.send();
        // streamUrl is passed as given, even when it was empty and not stored above.
        getPlayerWrapper().changePlayedUrl(streamUrl);
    }

    /**
     * Refreshes the stored location when the client is connected, or starts connecting so
     * onConnected does it later; the request then goes out with no response handler.
     */
    private void sendOnPlayRequest() {
        if (mGoogleApiClient.isConnected()) {
            setCurrentLocation();
        } else if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
        OnPlayRequest request = new OnPlayRequest();
        request.send();
    }

    /**
     * Decides whether this play may carry a preroll. The content plays at once when usePreroll is
     * false, when the last preroll request is no older than the ad interval, or when paused;
     * otherwise mOnPlayHandler starts playback when the response arrives. For example, with a
     * 600000 ms interval and a last preroll request 200000 ms ago the content plays straight away.
     */
    private void sendOnPlayRequest(boolean usePreroll) {
        if (mGoogleApiClient.isConnected()) {
            setCurrentLocation();
        } else if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
        long now = System.currentTimeMillis();
        long restTime = AdsManager.getAdTimeInterval();
        OnPlayRequest request = new OnPlayRequest();
        if (!usePreroll || now - mLastPrerollRequestTime <= restTime || isPaused) {
            play(contentStreamUrl, contentStreamType);
        } else {
            request.setHandler(mOnPlayHandler);
            // The time is recorded when the request is made, not when a preroll plays, so a failed
            // request also starts the interval.
            mLastPrerollRequestTime = now;
        }
        request.send();
    }

    // send a broadcast when a preroll is playing
    private void sendPrerollBroadcast() {
        // Sent from onStateChanged when the preroll reaches PREPARED or STARTED; it is not gated
        // by shouldSendBroadcast and carries no PLAYBACK_STATE_KEY.
        Intent intent = new Intent(MESSAGE_PLAYBACK_STATE_CHANGED);
        intent.putExtra(IS_PREROLL_KEY, true);
        sendBroadcast(intent);
    }

    /**
     * Does nothing until the location client is connected; the last known location, which may be
     * null, is passed on as returned.
     */
    private void setCurrentLocation() {
        if (mGoogleApiClient.isConnected()) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            Utils.setCurrentLocation(location);
        }
    }

    /**
     * Pause the stream.
     */
    public void pause() {
        // A pause on a wrapper that is not playing changes nothing. Otherwise the Wi-Fi lock is
        // released, the position is saved after the wrapper pauses, and the session is told.
        Log.d(TAG, "pause");
        if (isPlaying()) {
            unlockWifi();
            getPlayerWrapper().pause();
            saveLatestPlayedStation();
            isPaused = true;
            mMediaSessionUtils.onPause();
        }
    }

    /**
     * Without a wrapper it returns at once and the session is not told. The position is saved
     * before the wrapper is stopped.
     */
    public void stop() {
        Log.d(TAG, "stop");
        if (playerWrapper != null) {
            saveLatestPlayedStation();
        } else {
            return;
        }

        isPaused = false;
        unlockWifi();

        Logger.logE("ERROR: player will stop()");
        shouldMonitoring = false;
        // A forced stop uses the wrapper's forcedStop.
        if (!isForcedStop) {
            getPlayerWrapper().stop();
            Logger.logE("ERROR: Easy stop.");
        } else {
            getPlayerWrapper().forcedStop();
            Logger.logE("ERROR: Forced stop.");
        }

        // Abandon audio focus and release the player unless the focus was lost
        if (!isAudioFocusLost) {
            // After a transient focus loss the wrapper and the focus request are kept so the next
            // AUDIOFOCUS_GAIN can restart it; ACTION_STOP and AUDIOFOCUS_LOSS clear
            // isAudioFocusLost first so their stops release everything.
            abandonAudioFocus();
            releasePlayerWrapper();
        }


        // Called on every stop that had a wrapper, whether or not it was released.
        mMediaSessionUtils.onStop(isStationSwitching);
    }

    /**
     * The listener is cleared first so this service no longer receives states from the discarded
     * wrapper; the volume poll ends with it, and the next getPlayerWrapper call creates a fresh
     * wrapper.
     */
    private void releasePlayerWrapper() {
        if (playerWrapper != null) {
            playerWrapper.setStateListener(null);
            Logger.logE("ERROR: player will be reset in releasePlayerWrapper()");
            playerWrapper.reset();
            stopVolumeMonitoring();
            this.playerWrapper = null;
        }
    }

    /**
     * Any exception from the wrapper is treated as not playing.
     */
    public boolean isPlaying() {
        try {
            return this.playerWrapper != null && playerWrapper.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Set the playback volume
     *
     * @param volume                a float between 0f and 1f
     * @param influenceSystemVolume whether the system volume may be adjusted as well
     */
    public void setVolume(float volume, boolean influenceSystemVolume) {
        // Without a wrapper the volume is dropped, not stored for later.
        if (playerWrapper != null) {
            playerWrapper.setVolume(volume, influenceSystemVolume);
        }
    }

    /**
     * Reports full volume 1 when no wrapper exists, which mute then saves as the volume to
     * restore.
     */
    public float getVolume() {
        if (playerWrapper != null) {
            return playerWrapper.getVolume();
        }
        return 1;
    }

    /**
     * A wrapper whose class no longer matches getWrapperClass is stopped and released even when
     * ignoreLazyCreationRequest is true. A new one is made only when none exists and lazy creation
     * is allowed, and each new wrapper starts the volume poll. The listener is set on every call
     * that returns a wrapper.
     */
    private PlayerWrapper getPlayerWrapper(boolean ignoreLazyCreationRequest) {
        boolean needToUpdatePlayerObject = playerWrapper != null && playerWrapper.getClass() != getWrapperClass();
        if (needToUpdatePlayerObject) {
            playerWrapper.stop();
            playerWrapper.release();
            playerWrapper = null;
        }

        if (this.playerWrapper == null && !ignoreLazyCreationRequest) {
            Class playerWrapperClass = getWrapperClass();
            if (playerWrapperClass == CastPlayerWrapper.class) {
                playerWrapper = new CastPlayerWrapper(this, sessionManager);
                Log.e(TAG, "Will be used Cast player.");
            } else if (!shouldUseExoPlayer) {
                if (getWrapperClass() == NativePlayerWrapper.class) {
                    playerWrapper = new NativePlayerWrapper(this);
                } else {
                    // On a non-ARM device above JELLY_BEAN the flag is switched and the call
                    // repeats; getWrapperClass then returns ExoPlayerWrapper, so the second pass
                    // builds that. On JELLY_BEAN and below the Streamer wrapper is built anyway.
                    if (!isAllowedProcessorArchitecture(getWrapperClass())) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            Log.e(TAG, "Could not create StreamerPlayer with non arm processor architecture");
                            // as in onStartCommand, ExoPlayer takes its place: made below as any player is, so kept and listened to
                            shouldUseExoPlayer = true;
                            return getPlayerWrapper(ignoreLazyCreationRequest);
                        }
                    }
                    playerWrapper = new StreamerPlayerWrapper(this);
                }
            } else {
                playerWrapper = new ExoPlayerWrapper(this);
            }
            startVolumeMonitoring();
        }
        if (this.playerWrapper != null) {
            this.playerWrapper.setStateListener(this);
        }
        return this.playerWrapper;
    }

    private PlayerWrapper getPlayerWrapper() {
        return getPlayerWrapper(false);
    }

    public Class getPlayerClass() {
        return getWrapperClass();
    }

    /**
     * A connected Cast session wins over everything. Otherwise, with ExoPlayer off, a continuous
     * stream that is neither HLS nor the preroll uses the Streamer wrapper and everything else the
     * native one. For example a continuous AAC stream gets StreamerPlayerWrapper, its preroll gets
     * NativePlayerWrapper, and a non-continuous HLS show gets NativePlayerWrapper.
     */
    private Class getWrapperClass() {

        Class result;
        CastSession castSession = sessionManager != null ? sessionManager.getCurrentCastSession() : null;

        if (castSession != null && castSession.isConnected()) {
            Log.e(TAG, "Now will be used Cast player for chromecast");
            result = CastPlayerWrapper.class;
        } else if (!shouldUseExoPlayer) {
            Log.e(TAG, "Now will be used Native or Streamer player");
            result = (this.isContinuous && this.contentStreamType != StreamingConsts.StreamType.HLS) && !this.isPlayingPreroll() ? StreamerPlayerWrapper.class
                    : NativePlayerWrapper.class;

        } else {
            Log.e(TAG, "Now will be used Exoplayer");
            result = ExoPlayerWrapper.class;
        }

        return result;
    }

    /**
     * Called on every active state, so the lock is non reference counted: any number of acquires
     * is undone by the single release in unlockWifi.
     */
    private void lockWifi() {
        if (wifiLock == null) {
            // keep wifi awake so the stream doesn't lose its connection
            WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PlayerServiceLock");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    /**
     * Does nothing before the lock was first created.
     */
    private void unlockWifi() {
        if (wifiLock != null) {
            wifiLock.release();
        }
    }

    private AudioManager getAudioManager() {
        return (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Clears audioDidDuck, so a later AUDIOFOCUS_GAIN restores the volume only if a duck happens
     * after this request.
     */
    private void requestAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus requested");
        audioDidDuck = false;
        CompatFroyo.requestAudioFocus(getAudioManager());
    }

    private void abandonAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus abandoned");
        CompatFroyo.abandonAudioFocus(getAudioManager());
    }

    // converts the focus change value into a readable string
    private static String audioFocusChangeToString (int focusChange) {
        // Any value not listed below throws RuntimeException.
        String str;
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                str = "AUDIOFOCUS_GAIN";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                str = "AUDIOFOCUS_LOSS";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                str = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                str = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
            default:
                throw new RuntimeException();
        }

        return str;

    }

    /**
     * Reads the PLAY intent extras. A missing or empty url keeps the previous content url, and
     * missing continuity or type extras keep their previous values, but the preroll url is always
     * replaced, becoming null when absent, and its type defaults to UNKNOWN. Reconnect counters
     * are reset, so each new playback gets the full attempt budget and must succeed again before
     * reconnects are allowed.
     */
    private void parseIntent(Intent intent) {
        this.source = intent.getStringExtra(PlaybackService.SOURCE_KEY);
        String streamUrl = intent.getStringExtra(PlaybackService.STREAM_URL_KEY);
        if (streamUrl != null && streamUrl.length() > 0) {
            this.contentStreamUrl = streamUrl;
        }
        this.isContinuous = intent.getBooleanExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, this.isContinuous);
        this.contentStreamType = StreamingConsts.StreamType.parse(intent.getIntExtra(PlaybackService.STREAM_TYPE_KEY,
                this.contentStreamType.value));
        this.autoReconnectAttemptCount = 0;
        this.hadAnySuccess = false;

        this.prerollUrl = intent.getStringExtra(PREROLL_URL_KEY);
        this.prerollUrlType = StreamingConsts.StreamType.parse(intent.getIntExtra(PlaybackService.PREROLL_TYPE_KEY,
                StreamingConsts.StreamType.UNKNOWN.value));

        // cancel any pending reconnect attempts since a new playback is starting
        cancelPendingReconnections();
    }

    /**
     * INITIAL when no service instance or wrapper exists. getPlayerWrapper(true) never creates a
     * wrapper, so asking for the state does not start a player. An ERROR with a reconnect still
     * pending is shown as LOADING.
     */
    public PlaybackState getPlaybackState() {
        PlaybackState state = PlaybackState.INITIAL;
        if (instance != null) {
            PlayerWrapper wrapper = getPlayerWrapper(true);

            if (wrapper != null) {
                state = PlaybackState.convert(wrapper.getState());
            }

            if (state == PlaybackState.ERROR) {
                if (this.scheduledReconnect != null && !this.scheduledReconnect.isDone()) {
                    state = PlaybackState.LOADING;
                }
            }
        }
        return state;
    }

    /**
     * Pausing a continuous stream schedules stop after 30 s unless a timer is already pending, so
     * a repeated PAUSED does not push it back. Any other state, or a pause of non-continuous
     * content, cancels the timer. For example, a stream paused at time t stops at t plus 30 s
     * unless it starts again first.
     */
    private void updateStopTimer(PlayerWrapper.State newState) {
        if (newState == PlayerWrapper.State.PAUSED && this.isContinuous) {

            if (this.scheduledStop == null || this.scheduledStop.isCancelled() || this.scheduledStop.isDone()) {
                Runnable stopRunnable = new Runnable() {
                    public void run() {
                        Logger.logD("Stop timer fired");
                        // the player and the session are driven from the main thread
                        new Handler(getMainLooper()).post(new Runnable() {
                            public void run() {
                                stop();
                            }
                        });

                        // Cleared on the executor thread right after posting, so a later pause can
                        // schedule a new timer.
                        scheduledStop = null;
                    }
                };

                Logger.logD("Scheduling stop timer");
                scheduledStop = executor.schedule(stopRunnable, 30, TimeUnit.SECONDS);
            }
        } else if (this.scheduledStop != null) {
            // We just unpaused so cancel
            Logger.logD("Canceling stop timer");
            try {
                // cancel(false) does not interrupt a stop runnable that is already running.
                scheduledStop.cancel(false);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            scheduledStop = null;
        }
    }

    /**
     * Sets the flag before the first tick; the loop continues from there on volumeHandler.
     */
    private void startVolumeMonitoring() {
        sampleVolume = true;
        primaryVolumeUpdater();
    }

    /**
     * Each tick compares the system music volume with the last seen value and, when a show is
     * playing, records the difference as an event; for example going from 7 to 9 sends +2. The
     * baseline moves even with no show, so that change is not reported later. The player volume is
     * broadcast only when it differs from the previous tick, and the tick reposts itself after
     * 1000 ms until sampleVolume is false.
     */
    private void primaryVolumeUpdater() {
        if (sampleVolume) {

            float volumeNow = getVolume();
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (currentVolume - currentAudioStreamVolume != 0) {
                if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                    RecordEventRequest recordEventRequest = RecordEventRequest.newVolumeChangedRequest(PlaybackDataStore.getInstance().getPlayedShow(), currentVolume - currentAudioStreamVolume);
                    recordEventRequest.send();
                }
                currentAudioStreamVolume = currentVolume;
            }

            Logger.logI("Current volume" + currentVolume);

            if (volumeNow != monitoredVolume) {
                notifyVolume(volumeNow);
            }
            monitoredVolume = volumeNow;

            volumeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    primaryVolumeUpdater();
                }
            }, VOLUME_MONITOR_RATE_MS);
        }
    }

    /**
     * True only when an active network exists and reports connected; no network at all gives
     * false.
     */
    public boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Runs once a second while shouldMonitoring holds and the wrapper is not the Streamer one.
     * Offline ticks, counted only when ExoPlayer is off, mark the connection as lost, show the
     * lost-connection toast once and pause a native wrapper into buffering. When the network
     * returns the content stream is played again.
     */
    private void startInternetMonitoring() {
        boolean isStreamer = playerWrapper instanceof StreamerPlayerWrapper;
        if (shouldMonitoring && !isStreamer) {
            // Example: offline from the first tick, doReconnect is set on that tick and the
            // counter reaches 30 on tick 30; tick 31 sees 30, stops playback through
            // PlaybackServiceHelper, shows a toast for a native wrapper, and the poll ends on the
            // tick after.
            if ((!shouldUseExoPlayer) && stopReconnectTimer >= MAXIMUM_RECONNECT_TIMER && doReconnect) {
                PlaybackServiceHelper.stop(getApplicationContext(),
                        PlaybackDataStore.getInstance().isPlayedShowLive());
                Logger.logE("ERROR: Stopped playing from InternetMonitoring");
                doReconnect = false;
                shouldMonitoring = false;
                String msg = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                if (playerWrapper instanceof NativePlayerWrapper) {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }

            if (checkInternetConnection()) {
                if (!shouldUseExoPlayer && doReconnect) {
                    if (contentStreamUrl != null & contentStreamType != null) {
                        // Both checks must pass; without a content url or type a general error
                        // toast is shown instead of a replay. A native wrapper is told the network
                        // is back before play restarts it.
                        if (playerWrapper instanceof NativePlayerWrapper)
                            ((NativePlayerWrapper) getPlayerWrapper()).internetGain();
                        play(contentStreamUrl, contentStreamType);
                        Logger.logE("ERROR: Returned playing in InternetMonitoring. Internet turned on");
                        stopReconnectTimer = 0;
                    } else {
                        String msg = LocaleUtils.getInstance().getString(R.string.player_error_general);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    doReconnect = false;
                }
                // The wrapper is told the current network state on every tick, online or not.
                getPlayerWrapper().setInternetLost(false);
            } else {
                if (!shouldUseExoPlayer) {

                    // doReconnect is set and the toast shown only on the first offline tick of a
                    // run; later ticks only count.
                    if ((stopReconnectTimer < MAXIMUM_RECONNECT_TIMER) & !doReconnect) {
                        doReconnect = true;
                        showConnectionLostMessage(this);
                    }
                    stopReconnectTimer++;

                    // pause acts only while playing, so a native wrapper paused earlier is not
                    // paused again; it is then switched to buffering.
                    if (getPlayerWrapper() instanceof NativePlayerWrapper) {
                        pause();
                        ((NativePlayerWrapper) getPlayerWrapper()).bufferingOnLooseConnection();
                    }
                }
                getPlayerWrapper().setInternetLost(true);
            }

            internetHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startInternetMonitoring();
                }
            }, 1000);
        } else {
            Logger.logE("Stop Internet Monitoring because used Exoplayer - " + shouldUseExoPlayer + " or monitoring stopped - " + !shouldMonitoring
                    + " It is Streamer player wrapper - " + isStreamer);
        }
    }

    /**
     * Unlike state broadcasts, volume broadcasts are sent whether or not the app is in the
     * foreground.
     */
    private void notifyVolume(float volumeNow) {
        Intent volumeChangeIntent = new Intent();
        volumeChangeIntent.setAction(MESSAGE_PLAYBACK_VOLUME_CHANGED);
        volumeChangeIntent.putExtra(VOLUME_KEY, volumeNow);
        sendBroadcast(volumeChangeIntent);
    }

    /**
     * The pending tick still runs once more, sees the flag cleared and does not repost.
     */
    private void stopVolumeMonitoring() {
        sampleVolume = false;
    }

    /**
     * Calls with no wrapper are ignored; a NullPointerException from the wrapper is only logged.
     */
    public void setPosition(int msec) {
        if (playerWrapper != null) {
            try {
                playerWrapper.setPosition(msec);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * -1 means no wrapper or a failed read; saveLatestPlayedStation relies on this negative value.
     */
    public int getPosition() {
        if (playerWrapper != null) {
            try {
                return playerWrapper.getPosition();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * -1 when unknown, as for getPosition.
     */
    public int getDuration() {
        if (playerWrapper != null) {
            try {
                return playerWrapper.getDuration();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Requires fewer than 4 attempts and a content stream that succeeded at least once. A
     * continuous stream reconnects on Wi-Fi, or on cellular only if the data store allows it;
     * ExoPlayer playback reconnects only while the device is offline. For example, the fifth error
     * of a continuous stream on Wi-Fi with no success in between gets no reconnect, because the
     * count is already 4.
     */
    private boolean shouldAutoReconnect() {
        boolean tooMuchAttempts = (autoReconnectAttemptCount >= MAXIMUM_RECONNECT_ATTEMPTS);
        if (!tooMuchAttempts && hadAnySuccess && isContinuous) {
            if (Utils.areWeWifi()) {
                return true;
            }
            return PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular();
        } else if (!tooMuchAttempts && hadAnySuccess && shouldUseExoPlayer && !checkInternetConnection()) {
            return true;
        }
        return false;
    }

    /**
     * Builds an error flagged state broadcast; the caller checks shouldSendBroadcast first.
     */
    private void sendErrorMessageBroadcast(PlayerWrapper.State newState) {
        PlaybackState state = PlaybackState.convert(newState);
        Intent stateChangeIntent = new Intent();
        stateChangeIntent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
        stateChangeIntent.putExtra(PLAYBACK_ERROR_KEY, true);
        stateChangeIntent.putExtra(PLAYBACK_STATE_KEY, state);

        sendBroadcast(stateChangeIntent);
    }

    /**
     * Static so it can be called without a service; a null context falls back to the application
     * context.
     */
    public static void showConnectionLostMessage(Context context) {
        Context ctx = context;
        if (ctx == null) ctx = SollavoApplication.getAppContext();
        String msg = LocaleUtils.getInstance().getString(R.string.connection_lost);
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * True when an error would not be retried, by the same rules as shouldAutoReconnect.
     */
    public boolean getShouldStopFlag() {
        return !shouldAutoReconnect();
    }

    /**
     * cancel(false) lets an attempt that has already begun finish; the reference is dropped either
     * way.
     */
    private void cancelPendingReconnections() {
        if (this.scheduledReconnect != null) {
            Logger.logW("cancelPendingReconnections: Canceling pending reconnect");
            this.scheduledReconnect.cancel(false);
            this.scheduledReconnect = null;
        }
    }

    /**
     * Only one reconnect is pending at a time: the previous one is cancelled before the count goes
     * up. The delay is MIN_RECONNECT_DELAY_INTERVAL times the new count, so the second attempt
     * waits 3 times 2, 6 s. The attempt replays currentStreamUrl, which may be the preroll, on the
     * main looper.
     */
    private void attemptReconnect() {
        // cancel any reconnect that is still pending
        cancelPendingReconnections();

        autoReconnectAttemptCount++;

        Runnable reconnectAction = new Runnable() {
            public void run() {
                Logger.logD("attemptReconnect: Attempting to reconnect, attempt number [" + autoReconnectAttemptCount + "]");

                // we don't know the current thread, ensure we are on the 'main' one before calling play
                Handler mainHandler = new Handler(getMainLooper());
                Runnable myRunnable = new Runnable() {
                    public void run() {
                        Logger.logE("ERROR: Will start play from attemptReconnect()");
                        play(currentStreamUrl, currentStreamUrlType);
                    }
                };

                mainHandler.post(myRunnable);
            }
        };

        scheduledReconnect = executor.schedule(reconnectAction, MIN_RECONNECT_DELAY_INTERVAL * autoReconnectAttemptCount, TimeUnit.SECONDS);
    }

    /**
     * Stores the current volume for unmute and sets only the player volume, leaving the system
     * volume. A sticky mute makes onAudioFocusChange ignore every focus change until unmute;
     * ducking uses a non-sticky mute. For example mute at 0.8 followed by unmute restores 0.8.
     */
    public void mute(boolean isSticky, float muteVolume) {
        this.previousAudioVolume = getVolume();

        Logger.logD(LOG_TAG + "mute: prev=" + previousAudioVolume + " new=" + muteVolume);

        setVolume(muteVolume, false);

        this.isMuteSticky = isSticky;

        Logger.logD(LOG_TAG + "mute: " + (this.isMuteSticky ? "Sticky" : "Non-Sticky"));
    }

    /**
     * Restores the volume saved by the last mute and ends a sticky mute.
     */
    public void unmute() {
        Logger.logD(LOG_TAG + "unmute: prev=" + previousAudioVolume);

        setVolume(previousAudioVolume, false);
        this.isMuteSticky = false;
    }

    /**
     * Two nulls give false; otherwise the urls are compared with null allowed, so with no preroll
     * url a non-null current url gives false.
     */
    public boolean isPlayingPreroll() {
        // Simply check if the current stream is the preroll
        return (prerollUrl == null && currentStreamUrl == null) ? false : TextUtils.equals(prerollUrl, currentStreamUrl);
    }

    /**
     * Handles states from every wrapper, from play on failure and from its own recursive calls. An
     * ERROR that may be retried becomes a PREPARING state plus a scheduled reconnect. A REDIRECT
     * saves the on-demand record as finished and sends an end request. Every other state updates
     * the preroll hand-off, Wi-Fi lock, reconnect counters, stored position, idle timer and
     * broadcast, and completed content moves to the next show.
     */
    @Override
    public void onStateChanged(PlayerWrapper playerWrapper, PlayerWrapper.State newState, String extra) {
        Logger.logE("ERROR: PlaybackService.onStateChanged() Came state is: " + newState);
        if ((newState == PlayerWrapper.State.ERROR) && shouldAutoReconnect()) {
            // we got an error
            if (!lostConnectionHasBeenShowed && shouldSendBroadcast()) {
                // The first retryable error of a play is broadcast as an error if the app is in
                // front; later ones are not, until ACTION_PLAY clears the flag.
                sendErrorMessageBroadcast(newState);
                lostConnectionHasBeenShowed = true;
            }
            // The recursive PREPARING call runs the normal branch below, so the UI and session
            // show LOADING while the reconnect waits.
            onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null);
            attemptReconnect();
        } else if (newState == PlayerWrapper.State.REDIRECT) {
            PlaybackState state = PlaybackState.convert(newState);
            Intent stateChangeIntent = new Intent();
            stateChangeIntent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            stateChangeIntent.putExtra(PLAYBACK_ERROR_KEY, true);
            stateChangeIntent.putExtra(PLAYBACK_STATE_KEY, state);
            if (shouldSendBroadcast()) {
                sendBroadcast(stateChangeIntent);
            }

            int position = getPosition();
            // Kept as this position only if the show matches the saved record; finished is passed
            // as true.
            setLatestPlayedShow(position, PlaybackDataStore.getInstance().getPlayedShow(), System.currentTimeMillis(), true);

            new OnEndRequest(extra, false).send();
        } else {
            Log.d(TAG, "onStateChanged: " + newState);
            Logger.logE("ERROR: onStateChanged: newState = " + newState);

            if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.IDLE, PlayerWrapper.State.PLAYBACK_COMPLETE, PlayerWrapper.State.STOPPED,
                    PlayerWrapper.State.PAUSED).contains(newState)) {
                // A preroll that pauses or stops is left alone; only completion or an error moves
                // on to the content stream, posted to the main looper after a PREPARING state is
                // reported.
                if (isPlayingPreroll()) {
                    // the preroll ended or failed, continue with the content stream
                    if (newState == PlayerWrapper.State.PLAYBACK_COMPLETE || newState == PlayerWrapper.State.ERROR) {
                        onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null);
                        Handler mainHandler = new Handler(getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            public void run() {
                                Logger.logE("ERROR: PlaybackService: onStateChanged. Handler body = play(contentStreamUrl, contentStreamType); ");
                                play(contentStreamUrl, contentStreamType);
                            }
                        };

                        mainHandler.post(myRunnable);
                    }
                } else {
                    // Content that is no longer active releases the Wi-Fi lock; ERROR, STOPPED and
                    // PAUSED also send an end request marked as an error only for ERROR, while
                    // IDLE and PLAYBACK_COMPLETE send none.
                    unlockWifi();
                    if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.STOPPED, PlayerWrapper.State.PAUSED).contains(newState)) {
                        setCurrentLocation();
                        new OnEndRequest(extra, newState == PlayerWrapper.State.ERROR).send();
                    }
                }
            } else {
                // Any other state, such as PREPARING, PREPARED or STARTED, holds the Wi-Fi lock.
                lockWifi();
            }

            if (EnumSet.of(PlayerWrapper.State.PREPARED, PlayerWrapper.State.STARTED).contains(newState)) {
                // No problem so reset if we have lost a stream
                autoReconnectAttemptCount = 0;

                // resume from the stored position if playback is behind it
                int position = getStoredPosition();

                // Seeks only forward: with a stored position of 120000 and the wrapper at 0 it
                // seeks to 120000, while a wrapper already at 130000 stays. Live endless shows
                // have a stored position of 0, so nothing moves.
                if (getPosition() < position) {
                    setPosition(position);
                }
                // we got a successful prep or it really started so cancel any
                // pending reconnects and mark that we are good to retry on a disconnect
                cancelPendingReconnections();
                // Only the content stream counts as a success, so a working preroll alone never
                // enables reconnects.
                if (this.currentStreamUrl != null && this.currentStreamUrl.equals(this.contentStreamUrl)) {
                    this.hadAnySuccess = true;
                }

                if (isPlayingPreroll()) sendPrerollBroadcast();
                // Lets the next saveLatestPlayedStation store the on-demand-only record again.
                shouldReload = true;
            }

            // Runs for every state reaching this branch, including the PREPARING state sent before
            // a reconnect, which cancels any idle stop.
            updateStopTimer(newState);

            PlaybackState state = PlaybackState.convert(newState);
            Intent stateChangeIntent = new Intent();
            stateChangeIntent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            stateChangeIntent.putExtra(PLAYBACK_STATE_KEY, state);
            stateChangeIntent.putExtra(PLAYBACK_ERROR_KEY, false);
            stateChangeIntent.putExtra(PLAYBACK_STATE_EXTRA_KEY, extra);
            Logger.logE("ERROR: PlaybackService.onStateChanged() Will send broadcast with state: " + newState);
            boolean canSendBroadcast = shouldSendBroadcast();
            if (canSendBroadcast) {
                sendBroadcast(stateChangeIntent);
            }
            // Completed content, not a preroll, advances to the next show; in every other case the
            // state goes to the media session.
            if ((newState == PlayerWrapper.State.PLAYBACK_COMPLETE) && !isPlayingPreroll()) {

                // Both lists are read with false as passed, from the source of the last PLAY
                // intent.
                PostsModel postsModel = SollavoDataStore.getInstance().getPosts(
                        PostsModel.Type.PODCASTS, source, false);

                ShowsModel showsModel = SollavoDataStore.getInstance().getShows(false, source);

                ShowModel showModel = null;

                if (showsModel == null && postsModel == null)
                    mMediaSessionUtils.onStateChanged(newState);
                else {
                    // With switching by shows the list is reversed and searched by stream url, and
                    // the show after the match plays next. When nothing matches, index stays -1
                    // and the first entry of the reversed list is chosen; for example with three
                    // shows and the current one at reversed index 1, index 2 plays, while at index
                    // 2 there is no next show.
                    if (PreferenceSettings.getInstance().getSwitchByShows()) {

                        if (showsModel != null) {
                            ArrayList<ShowModel> shows = new ArrayList<>(showsModel.getAllShows());
                            Collections.reverse(shows);

                            int index = -1;
                            ShowModel currentShow = PlaybackDataStore.getInstance().getPlayedShow();
                            for (int i = 0; i < shows.size(); i++) {
                                ShowModel show = shows.get(i);
                                if (show != null && currentShow != null &&
                                        show.getStreamUrl().equals(currentShow.getStreamUrl())) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index + 1 < shows.size()) {
                                showModel = shows.get(index + 1);
                                Logger.logE("INFOLOG: Selected next show from listen again " + showModel.getName());
                            }
                        }
                    } else if (postsModel != null) {
                        // Otherwise the posts list is searched in its given order by the same
                        // stream url rule, with -1 again picking the first post.
                        ArrayList<PostModel> posts = postsModel.getPosts();

                        int index = -1;
                        ShowModel currentShow = PlaybackDataStore.getInstance().getPlayedShow();
                        for (int i = 0; i < posts.size(); i++) {
                            ShowModel show = posts.get(i).getShow();
                            if (show != null && currentShow != null &&
                                    show.getStreamUrl().equals(currentShow.getStreamUrl())) {
                                index = i;
                                break;
                            }

                        }
                        if (index + 1 < posts.size()) {
                            showModel = posts.get(index + 1).getShow();
                            Logger.logE("INFOLOG: Selected next show from on demand " + showModel.getName());
                        }
                    }

                    // The next show always plays as non-continuous HLS, after the finished show's
                    // position is saved and the next show becomes the played show.
                    if (showModel != null) {
                        boolean continuous = false;
                        StreamingConsts.StreamType streamType = StreamingConsts.StreamType.HLS;
                        saveLatestPlayedStation();
                        PlaybackDataStore.getInstance().setPlayedShow(showModel);
                        changePlayedParams(showModel.getStreamUrl(), streamType, showModel.getPrerollUrl(), showModel.getPrerollUrlType(), continuous);
                    }
                }
            } else {
                mMediaSessionUtils.onStateChanged(newState);
            }

        }

    }

    /**
     * State broadcasts go out only while one of this app's activities is on top.
     */
    private boolean shouldSendBroadcast() {
        return isAppForeground(this);
    }

    /**
     * Looks only at the top task from getRunningTasks(1); an empty or null list gives false.
     */
    private boolean isAppForeground(Context mContext) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).topActivity.getPackageName()
                        .equals(mContext.getPackageName())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Lets other classes turn off or restore on-demand-only saving in saveLatestPlayedStation.
     */
    public static void setShouldReload(boolean shouldReload) {
        PlaybackService.shouldReload = shouldReload;
    }

    /**
     * Any exception, including a missing features object, counts as false.
     */
    private boolean isOndemandOnly() {
        boolean result = false;
        try {
            result = SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * In on-demand-only mode the saved record's position is used when its show has the current
     * url, or when no url is current yet. Otherwise the position stored per stream url is used,
     * except for live endless shows, which always start at 0. With no played show or record the
     * result is 0.
     */
    public int getStoredPosition() {
        int position = 0;
        if (isOndemandOnly()) {
            PodcastOnlyModel model = PreferenceSettings.getInstance().getLastPlayedShow();
            if (model != null) {
                if (model.getPlayedShow().getStreamUrl().equals(currentStreamUrl) ||
                        TextUtils.isEmpty(currentStreamUrl))
                    position = model.getPlayedPosition();
            }
        } else {
            ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
            if (show != null) {
                if (show.isLive() && show.isEndless()) {
                    position = 0;
                } else {
                    position = PreferenceSettings.getInstance().
                            getShowPosition(show.getStreamUrl());
                }
            }
        }
        return position;
    }

    /**
     * In on-demand-only mode the whole record is saved unless shouldReload is false. Otherwise
     * only non-continuous content with a current url is stored: its position when unfinished, or
     * the stored position is removed when finished.
     */
    public void saveLatestPlayedStation() {
        int position = getPosition();
        int duration = getDuration();

        // keep the stored position when neither position nor duration is known
        boolean shouldRemovePosition = !(position < 0 && duration < 0 && !this.isContinuous);

        // Finished means fewer than 10 units remain, e.g. duration 3600000 and position 3599995.
        // With both values -1 the difference is 0, so finished is true, and shouldRemovePosition
        // is false for non-continuous content, which keeps the stored position.
        boolean finished = duration - position < 10;

        if (isOndemandOnly()) {
            if (!shouldReload) return;
            setLatestPlayedShow(position, PlaybackDataStore.getInstance().getPlayedShow(), System.currentTimeMillis(), finished);
        } else {
            if (!TextUtils.isEmpty(currentStreamUrl) && !isContinuous) {
                if (!finished) {
                    PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position);
                } else if (shouldRemovePosition) {
                    PreferenceSettings.getInstance().removeShowPosition(currentStreamUrl);
                }
            }
        }
    }

    /**
     * Keeps the given position only when the last saved record is for the same stream url; a
     * different or missing record starts the new record at 0. A null show saves nothing, and a
     * JSON error is only logged.
     */
    public void setLatestPlayedShow(int position, ShowModel show, long date, boolean finished) {
        if (show != null) {
            try {
                PodcastOnlyModel existingModel = PreferenceSettings.getInstance().getLastPlayedShow();
                PodcastOnlyModel model;
                if (existingModel != null) {
                    if (existingModel.getPlayedShow().getStreamUrl().equals(show.getStreamUrl())) {
                        model = new PodcastOnlyModel(position, show, date, finished);
                    } else {
                        model = new PodcastOnlyModel(0, show, date, finished);
                    }

                } else {
                    model = new PodcastOnlyModel(0, show, date, finished);
                }
                PreferenceSettings.getInstance().saveShow(model);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no wrapper, focus is abandoned; a sticky mute ignores every change. Otherwise a duck
     * lowers the volume, a transient loss pauses and marks the loss so stop keeps the wrapper, a
     * permanent loss stops and releases, and a gain resumes after a transient loss and restores a
     * ducked volume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        Logger.logI(LOG_TAG + "BJ Audio Focus changed to [" + audioFocusChangeToString(focusChange) + "]");

        // if there is no player wrapper then we don't work at this level either
        if (this.playerWrapper == null) {
            abandonAudioFocus();
            Logger.logE(LOG_TAG + "BJ No point in observing audio focus change when there is no player wrapper");
        } else if (this.isMuteSticky) {
            // while the mute is sticky we will NOT react to audio focus events
            Logger.logE(LOG_TAG + "BJ Ignoring focus change, because AdMarvel audio is playing");
        } else {
            Logger.logE("ERROR: CAME FOCUS = " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (this.isAudioFocusLost && !this.playerWrapper.isPlaying()) {
                        // Replays currentStreamUrl, so a preroll interrupted by the focus loss
                        // resumes as the preroll.
                        play(currentStreamUrl, currentStreamUrlType);
                    }
                    if (audioDidDuck) {
                        // previousAudioVolume was saved by the duck's mute call; the system volume
                        // may also follow.
                        setVolume(previousAudioVolume, true);
                        audioDidDuck = false;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (this.playerWrapper.isPlaying()) {
                        // Non-sticky, so later focus events are still handled.
                        mute(false, 0.001f);
                        this.audioDidDuck = true;
                        Logger.logE("ERROR: We lost the TRANSIENT audio can duck");
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (this.playerWrapper.isPlaying()) {
                        isAudioFocusLost = true;
                        pause();
                        Logger.logE("ERROR: Lost focus for a short time");
                    }

                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (this.playerWrapper.isPlaying()) {
                        if (!isMuteSticky) {
                            isAudioFocusLost = false;
                            stop(); // We have lost focus stop!
                            Logger.logE("ERROR: We lost the audio focus for an unbounded amount of time");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Callers rejected by PackageValidator get null and cannot browse; every accepted caller, car
     * or not, gets the same root.
     */
    @Override
    @Nullable
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
                                 @Nullable Bundle rootHints) {
        BrowserRoot result = null;
        Log.d(TAG, "OnGetRoot: clientPackageName=" + clientPackageName +
                "; clientUid=" + clientUid + " ; rootHints=" + rootHints);
        // To ensure you are not allowing any arbitrary app to browse your app's contents, you
        // need to check the origin:
        if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // If the request comes from an untrusted package, return null. No further calls will
            // be made to other media browsing methods.
            Log.w(TAG, "OnGetRoot: IGNORING request from untrusted package "
                    + clientPackageName);
            return null;
        }

        if (CarHelper.isValidCarPackage(clientPackageName)) {
            // Optional: if your app needs to adapt the music library to show a different subset
            // when connected to the car, this is where you should handle it.
        }

        result = new BrowserRoot(MEDIA_ID_ROOT, null);
        return result;
    }

    /**
     * Sends the items for the id, then on the first load calls playLastLoadedStation once, guarded
     * by managedMetadata.
     */
    @Override
    public void onLoadChildren(
            @NonNull final String parentMediaId,
            @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "OnLoadChildren: parentMediaId=" + parentMediaId);

        List<MediaBrowserCompat.MediaItem> mediaItems = getMediaItemsById(parentMediaId);
        if (mediaItems != null) {
            result.sendResult(mediaItems);
        }

        if (!mMediaSessionUtils.managedMetadata)
            playLastLoadedStation();
    }

    /**
     * Makes the session publish metadata in a paused state and sets managedMetadata so this
     * happens only once per session utils instance.
     */
    private void playLastLoadedStation() {
        mMediaSessionUtils.callManageMetadata();
        mMediaSessionUtils.onStateChanged(PlayerWrapper.State.PAUSED);
        mMediaSessionUtils.managedMetadata = true;
    }

    /**
     * The root lists one entry per station, using the station's own logo when its id is above 0
     * and logo_station otherwise. Any other non-empty id yields an empty list, and an empty id
     * also gives an empty list, so the result is never null.
     */
    private List<MediaBrowserCompat.MediaItem> getMediaItemsById(String parentMediaId) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();

        if (MEDIA_ID_ROOT.equalsIgnoreCase(parentMediaId)) {

            StationInfo[] stationsInfo = SollavoDataStore.getInstance().getStationsInfo();
            for (StationInfo info : stationsInfo) {
                String title = info.getName();
                String id = info.getId();
                int logo = R.drawable.logo_station;
                if (info.getLogoResourceId() > 0)
                    logo = info.getLogoResourceId();
                MediaBrowserCompat.MediaItem playableMediaItemsByGenre = generateBrowseableMediaItemByGenre(title, logo, id);
                mediaItems.add(playableMediaItemsByGenre);
            }
        } else if (!TextUtils.isEmpty(parentMediaId)) {
            mediaItems = getPlayableMediaItemsByGenre(parentMediaId);
        }

        return mediaItems;
    }


    /**
     * Builds an android.resource uri from the logo's package, type and entry names. The item is
     * flagged playable, so clients offer it for play rather than as a folder to open.
     */
    private MediaBrowserCompat.MediaItem generateBrowseableMediaItemByGenre(String title, int logo, String id) {

        Resources resources = getResources();
        Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                resources.getResourcePackageName(logo) + '/' +
                resources.getResourceTypeName(logo) + '/' +
                resources.getResourceEntryName(logo));


        MediaDescriptionCompat mediaDescription = new MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setTitle(title).setIconUri(uri).build();

        return new MediaBrowserCompat.MediaItem(mediaDescription, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Returns an empty list for a non-empty title and null for an empty one.
     */
    private List<MediaBrowserCompat.MediaItem> getPlayableMediaItemsByGenre(String title) {
        List<MediaBrowserCompat.MediaItem> playableMediaItemsByGenre = null;
        if (!TextUtils.isEmpty(title))
            playableMediaItemsByGenre = new ArrayList<MediaBrowserCompat.MediaItem>();
        return playableMediaItemsByGenre;
    }

}
