/*
 * Bridges a playback service to a MediaSessionCompat. It turns player states into session playback
 * states and allowed actions, builds session metadata (title, subtitle, album art) from the played
 * show and current song, and posts the media-style foreground notification from that metadata.
 * Transport commands from controllers, media buttons and Android Auto arrive in the inner
 * callback, which forwards them to PlaybackServiceHelper or the station switcher and reports
 * interim states. While a live show plays, the data store pushes show and song updates, and the
 * notification is rebuilt when either changes. Notification work runs on a fresh thread per
 * request, serialized on this object, and after onDestroy the application context stands in for
 * the service.
 */
package com.sollavo.core.player;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.activities.HomeActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.auto.StationSwitcher;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Contains all the logic behind Lollipop Notifications
 */
@SuppressWarnings("deprecation")
public class MediaSessionUtils implements DataStore.ModelsListener, StationSwitcher.StationSwitchListener{
    private static final String TAG = "MediaSessionUtils";
    /**
     * Passed to every startForeground call, so each publish replaces the previous notification
     * rather than adding one.
     */
    private static final int NOTIFICATION_ID = 9;
    private MediaSessionCompat mMediaSession;
    private PlaybackService mPlaybackService;
    public boolean managedMetadata = false;
    /**
     * Set by onStop and cleared by onPlay or any state change other than stopped; while it is set,
     * publishNotification does nothing.
     */
    private boolean mIsStopped;
    /**
     * Show last delivered by the data store listener; when the played show is live, manageMetadata
     * uses this one instead. onStop keeps it unless asked to clear it.
     */
    private ShowModel mCurrentShow;
    /**
     * Current song from the last songs model, null when there is none; read together with
     * mIsSongLive to decide whether song text and art replace the show's.
     */
    private SongModel mCurrentSong;
    /**
     * Live flag reported with the last songs model; forced false when playback starts on a show
     * that is not live.
     */
    private boolean mIsSongLive;


    /**
     * Selects the Auto branch in MediaCallback.onPlay and adds the skip actions to the reported
     * playback state.
     */
    private boolean isAndroidAutoPlay;
    /**
     * Switcher for station changes; this object is also registered as its listener and receives
     * onStationSwitchedSuccess.
     */
    private StationSwitcher switcher;

    /**
     * Creates the session with media-button and transport-control handling so key events and
     * controller commands reach MediaCallback, then registers with the station switcher. The
     * session stays inactive until onPlay.
     */
    public MediaSessionUtils(PlaybackService playbackService) {
        mPlaybackService = playbackService;
        mMediaSession = new MediaSessionCompat(mPlaybackService, TAG);
        isAndroidAutoPlay = false;
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(new MediaCallback());
        switcher = StationSwitcher.getInstance(this);
        switcher.setOnStationSwitchedListener(this);
    }

    /**
     * Activity the system may open from the session's controls.
     */
    public void setPendingIntent(PendingIntent intent) {
        mMediaSession.setSessionActivity(intent);
    }

    /**
     * Param pass method for using with Android Auto
     */
    public void setParams(Bundle bundle) {
        mMediaSession.setExtras(bundle);
    }

    /**
     * Returns the token of the media session, used by Android Auto.
     */
    public MediaSessionCompat.Token useForAndroidAuto() {
        return mMediaSession.getSessionToken();
    }

    public MediaSessionCompat getMediaSession() {
        return mMediaSession;
    }

    /**
     * Hands a media-button intent received by the service to the session, which turns its key
     * event into a MediaCallback call.
     */
    public void onServiceHandleIntent(Intent intent) {

        MediaButtonReceiver.handleIntent(mMediaSession, intent);
    }

    /**
     * When true, MediaCallback.onPlay starts the current station through the switcher instead of
     * resuming the service.
     */
    public void setAndroidAutoPlay(boolean isFromAuto) {
        isAndroidAutoPlay = isFromAuto;
    }

    public boolean getAndroidAutoPlay() {
        return isAndroidAutoPlay;
    }

    /**
     * Activates the session so it receives media buttons. For a live played show it subscribes to
     * show and song updates so metadata follows the broadcast; otherwise it drops the song-live
     * flag so manageMetadata falls back to the show's own text. An IllegalStateException from the
     * session is logged and ignored.
     */
    public void onPlay() {
        Log.d(TAG, "onPlay");
        Log.e("MediaSessionUtils", "mIsStopped = false");
        mIsStopped = false;
        try {
            mMediaSession.setActive(true);

            ShowModel currentShow = PlaybackDataStore.getInstance().getPlayedShow();
            if (currentShow != null && currentShow.isLive()) {

                SollavoDataStore.getInstance().registerListeners(this,
                        "CURRENT_SHOW_NOTIFICATION",
                        "PLAYING_SONGS_NOTIFICATION");
            } else {
                mIsSongLive = false;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deactivates the session and stops the show and song updates, logging any failure. Unlike
     * onStop, it leaves the foreground notification and the stopped flag untouched.
     */
    public void onPause() {
        Log.d(TAG, "onPause");
        try {
            mMediaSession.setActive(false);

            SollavoDataStore.getInstance().unregisterListeners(this,
                    "CURRENT_SHOW_NOTIFICATION",
                    "PLAYING_SONGS_NOTIFICATION");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Marks playback stopped so no further notification is published, removes the foreground
     * notification, deactivates the session and stops listening for updates. The current show is
     * dropped only when clearCurrentShow is true; the stop reached through onStateChanged passes
     * false.
     */
    public void onStop(boolean clearCurrentShow) {
        Log.d(TAG, "onStop");
        Log.e("MediaSessionUtils", "mIsStopped = true");
        mIsStopped = true;
        try {
            if (clearCurrentShow) {
                mCurrentShow = null;
            }
            mPlaybackService.stopForeground(true);
            mMediaSession.setActive(false);
            // Fresco's caches, which include the decoded album art, are emptied on each stop.
            Fresco.getImagePipeline().clearCaches();

            SollavoDataStore.getInstance().unregisterListeners(this,
                    "CURRENT_SHOW_NOTIFICATION",
                    "PLAYING_SONGS_NOTIFICATION");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the session and drops the service, song and show. Later calls fall back to the
     * application context wherever they check for a null service.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        try {
            mMediaSession.release();
        } catch (IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        mPlaybackService = null;
        mCurrentSong = null;
        mCurrentShow = null;
    }

    /**
     * Reports the state and also rebuilds the notification.
     */
    public void onStateChanged(PlayerWrapper.State state) {
        onStateChanged(state, true);
    }

    /**
     * Maps the player state to a PlaybackStateCompat carrying the current position at normal speed
     * and the actions controllers may offer: pause while playing, play while paused, and search or
     * media-id play in both. Skip actions are added when Auto playback runs with a station count
     * other than one. Buffering, error and stopped states allow no actions. For example, PAUSED
     * outside Auto gives STATE_PAUSED with play, play-from-search and play-from-media-id.
     */
    public void onStateChanged(PlayerWrapper.State state, boolean showNotification) {
        Log.d(TAG, "onStateChanged: " + state);
        // A null state is handled as stopped.
        if (state == null) {
            state = PlayerWrapper.State.STOPPED;
        }
        long currentPosition = 0;
        int playbackState = PlaybackStateCompat.STATE_NONE;
        long actions = 0;

        if (mPlaybackService != null) {
            // Negative positions from the service are clamped to zero; without a service the
            // position stays zero.
            currentPosition = Math.max(mPlaybackService.getPosition(), 0);
        }

        switch (state) {
            case ERROR:
                playbackState = PlaybackStateCompat.STATE_ERROR;
                break;
            case STARTED:
                playbackState = PlaybackStateCompat.STATE_PLAYING;
                // Android Auto with several stations may also skip between them
                if (getAndroidAutoPlay() && SollavoDataStore.getInstance().getStationsInfo().length != 1) {
                    actions = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PAUSE;
                } else {
                    actions = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PAUSE;
                }

                break;
            case PAUSED:
                playbackState = PlaybackStateCompat.STATE_PAUSED;
                // Android Auto with several stations may also skip between them
                if (getAndroidAutoPlay() && SollavoDataStore.getInstance().getStationsInfo().length != 1) {
                    actions = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY;
                } else {
                    actions = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY;
                }
                break;
            case PREPARING:
                playbackState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case STOPPED:
                playbackState = PlaybackStateCompat.STATE_STOPPED;
                break;
        }

        mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(playbackState, currentPosition, 1.0f)
                .setActions(actions)
                .build());

        // Stopped runs the full onStop teardown but keeps the current show. Any other state clears
        // the stopped flag so publishNotification can post again.
        if (playbackState == PlaybackStateCompat.STATE_STOPPED) {
            onStop(false);
        } else {
            if (mIsStopped)
                mIsStopped = false;
            if (showNotification)
                handleNotification();
        }
    }

    /**
     * Rebuilds the notification only when something changed: a show equal to the stored one, a
     * song equal to the stored one, or a null song while none is stored all skip the rebuild. The
     * model is stored either way, and the song's live flag is updated even when the song is
     * unchanged. A model of any other type still triggers a rebuild.
     */
    @Override
    public void onModelFetched(String notificationName, Object model) {
        boolean showMetaData = true;

        if (model instanceof ShowModel) {
            if (mCurrentShow != null && mCurrentShow.equals(model))
                showMetaData = false;
            else showMetaData = true;
            mCurrentShow = (ShowModel) model;
        } else if (model instanceof PlayingSongsModel) {
            SongModel song = ((PlayingSongsModel) model).getCurrentSong();

            // True only when both songs are null; the equals check that follows cannot cover this
            // case because it needs a stored song.
            boolean areNullsEquals = (song == null) & (mCurrentSong == null);

            if (areNullsEquals || mCurrentSong != null && mCurrentSong.equals(song)) {
                showMetaData = false;
            } else showMetaData = true;
            mCurrentSong = song;
            mIsSongLive = ((PlayingSongsModel) model).getIsLive();
        }

        if (showMetaData) {
            handleNotification();
        } else {
            Log.e("MediaSessionUtils", "Show and song were not changed.");
        }
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {

    }

    /**
     * Handles transport commands from controllers, media buttons and Android Auto. Interim states
     * go through toggleMediaPlaybackState, which skips the notification, and the callbacks call
     * handleNotification themselves once live playback is started directly.
     */
    private class MediaCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            super.onPlay();
            // From Auto, play shows buffering text, reports preparing and asks the switcher to
            // start the current station. When no switch happened and nothing is playing, live
            // playback starts directly and the started state is reported. Elsewhere play simply
            // resumes the service.
            if (isAndroidAutoPlay) {
                initBufferingMetadata();
                toggleMediaPlaybackState(PlayerWrapper.State.PREPARING);

                boolean switched = switcher.playSelectedStation(SollavoDataStore.getInstance().getCurrentStationId());
                if (!switched && !PlaybackService.getInstance().isPlaying()) {
                    PlaybackServiceHelper.playLive(mPlaybackService);
                    toggleMediaPlaybackState(PlayerWrapper.State.STARTED);
                    handleNotification();
                }
            } else {
                PlaybackServiceHelper.resume(mPlaybackService);
            }
        }

        /**
         * Same flow as the Auto branch of onPlay, with the media id handed to the switcher as the
         * station to play.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            initBufferingMetadata();
            toggleMediaPlaybackState(PlayerWrapper.State.PREPARING);
            boolean switched = switcher.playSelectedStation(mediaId);
            if (!switched && !PlaybackService.getInstance().isPlaying()) {
                PlaybackServiceHelper.playLive(mPlaybackService);
                toggleMediaPlaybackState(PlayerWrapper.State.STARTED);
                handleNotification();
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {

            // An empty search toggles: starts live playback if idle, otherwise stops, and reports
            // the new state.
            if (TextUtils.isEmpty(query)) {
                if (!PlaybackService.getInstance().isPlaying()) {
                    PlaybackServiceHelper.playLive(mPlaybackService);
                    toggleMediaPlaybackState(PlayerWrapper.State.STARTED);
                    handleNotification();
                } else {
                    PlaybackServiceHelper.stop(mPlaybackService, true);
                    toggleMediaPlaybackState(PlayerWrapper.State.STOPPED);
                    handleNotification();
                }
            } else {
                // A non-empty query starts live playback; the query does not choose what plays.
                PlaybackServiceHelper.playLive(mPlaybackService);
            }

            Log.e(TAG, "App caught onPlayFromSearch. Query = " + query + " bundle = " + extras);
        }

        @Override
        public void onPause() {
            super.onPause();

            // The paused state is reported, without a notification, before the service is asked to
            // pause.
            toggleMediaPlaybackState(PlayerWrapper.State.PAUSED);
            PlaybackServiceHelper.pause(mPlaybackService);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            // Moves one station forward (onSkipToPrevious passes -1), then sends the
            // station-switched broadcast if the service still exists.
            switcher.switchToStation(1);
            sendStationSwitchBroadcast();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            switcher.switchToStation(-1);
            sendStationSwitchBroadcast();
        }

        @Override
        public void onStop() {
            super.onStop();
            // Stops through the helper with the same arguments the empty-search toggle uses; no
            // state is reported here.
            PlaybackServiceHelper.stop(mPlaybackService, true);
        }
    }

    /**
     * Builds and publishes session metadata for the played show. It returns false only when there
     * is no show, and true once the text is published, even if no art could be loaded. It runs on
     * the worker thread from handleNotification because the fallback art download is blocking
     * network I/O.
     */
    private boolean manageMetadata() {
        StationInfo stationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();
        ShowModel currentShow = PlaybackDataStore.getInstance().getPlayedShow();

        // For a live played show, the show last delivered by the listener is used instead.
        if (mCurrentShow != null && currentShow != null && currentShow.isLive()) {
            currentShow = mCurrentShow;
        }

        if (currentShow == null) {
            return false;
        }

        String title = currentShow.getName();
        String subTitle = "";
        String albumArtUrl = "";
        String additionalInfo = null;

        // While the session reports buffering, the localized buffering text becomes the
        // description, which also keeps the artist out of it below. Without a service it is an
        // empty string.
        if (mMediaSession.getController().getPlaybackState() != null) {
            int state = mMediaSession.getController().getPlaybackState().getState();
            if (state == PlaybackStateCompat.STATE_BUFFERING) {
                if (mPlaybackService != null)
                    additionalInfo = LocaleUtils.getInstance().getString(mPlaybackService, R.string.buffering);
                else additionalInfo = "";
            }
        }

        // Song text and art are used only for a live show with a known song flagged live. For
        // example, a live show with song T by A gives subtitle T and description A; every other
        // case shows the show's description and image.
        if (currentShow.isLive() && mCurrentSong != null && mIsSongLive) {
            subTitle = mCurrentSong.getTitle();
            if (additionalInfo == null) {
                additionalInfo = mCurrentSong != null ? mCurrentSong.getArtist() : "";
            }
            albumArtUrl = mCurrentSong.getImageUrl();
        } else {
            subTitle = currentShow.getDescription();
            albumArtUrl = currentShow.getImageUrl();
        }

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subTitle);

        if (additionalInfo != null) {
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, additionalInfo);
        }

        // Duration is published only for shows that are not live, and only when the service
        // reports a positive one.
        if (!currentShow.isLive()) {
            int duration = 0;
            if (mPlaybackService != null) {
                duration = mPlaybackService.getDuration();
            }

            if (duration > 0) {
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            }
        }

        Context context;

        if (mPlaybackService != null) {
            context = mPlaybackService;
        } else {
            context = SollavoApplication.getAppContext();
        }

        // Art used when the direct download fails: the current station's logo, or the placeholder
        // when no station is known.
        int errorResId = R.drawable.album_cover_placeholder;
        if (stationInfo != null) {
            errorResId = stationInfo.getLogoResourceId();
        }

        Uri sourceUri;
        // An empty art URL makes Fresco load the launcher icon instead.
        if (TextUtils.isEmpty(albumArtUrl)) {
            sourceUri = ImageUtils.generateLocalUri(R.drawable.ic_launcher);
        } else {
            sourceUri = Uri.parse(albumArtUrl);
        }

        // Requests a decode near 100×100 to keep the bitmap small.
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(sourceUri)
                .setResizeOptions(new ResizeOptions(100, 100))
                .build();

        // the text goes out now, so an art download that fails leaves no stale title
        mMediaSession.setMetadata(builder.build());
        boolean success = false;
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        // fetchDecodedImage starts the request, and getResult returns what the source holds at
        // this moment. When that is null, success stays false and the direct download below runs.
        DataSource<CloseableReference<CloseableImage>> dataSource =
                imagePipeline.fetchDecodedImage(imageRequest, mPlaybackService);
        // each getResult() is a reference of its own to close, as is the data source
        CloseableReference<CloseableImage> imageReference = dataSource.getResult();
        try {
            if (imageReference != null) {
                CloseableImage result = imageReference.get();

                if (result != null && result instanceof CloseableBitmap) {
                    Bitmap bitmap = ((CloseableBitmap) result).getUnderlyingBitmap();
                    if (bitmap != null) {
                        success = true;
                        // An immutable copy is stored, so the session's bitmap does not depend on
                        // the pipeline's bitmap, whose reference is closed in finally.
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap.copy(bitmap.getConfig(), false));
                        mMediaSession.setMetadata(builder.build());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloseableReference.closeSafely(imageReference);
            dataSource.close();
        }

        // Without a Fresco bitmap, the URL is downloaded directly. A failed or unparsable URL,
        // including the empty one, throws an IOException, and the station logo or placeholder is
        // then decoded from resources instead. Running out of memory leaves the text-only metadata
        // in place.
        if (!success) {
            try {
                URL url = new URL(albumArtUrl);
                Bitmap bitmap = decodeBitmapFromStream(url, 100, 100);

                if (bitmap != null && !bitmap.isRecycled()) {
                    builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap.copy(bitmap.getConfig(), false));
                    mMediaSession.setMetadata(builder.build());
                }
            } catch (IOException e) {
                e.printStackTrace();
                Bitmap bitmap = decodeBitmapFromResource(context.getResources(), errorResId, 100, 100);

                if (bitmap != null) {
                    builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap.copy(bitmap.getConfig(), false));
                    mMediaSession.setMetadata(builder.build());
                }
            } catch (OutOfMemoryError error) {

            }
        }

        return true;
    }

    /**
     * Returns a power-of-two sample factor for BitmapFactory, doubling while both halved
     * dimensions divided by the factor stay at or above the request. Example: 400×300 at 100×100
     * halves to 200 and 150; factor 1 passes, factor 2 gives 100 and 75, which fails on height, so
     * the result is 2 and the decode is 200×150. Images already within the request give 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Установим значения по умолчанию, которые не вызовут изменения изображения
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes the image at the URL, scaled down by calculateInSampleSize. A connection or read
     * failure throws IOException to the caller, while a stream BitmapFactory cannot decode yields
     * null.
     */
    public static Bitmap decodeBitmapFromStream(URL url, int reqWidth, int reqHeight) throws IOException {
        // Считаем размер изображения
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only decode consumes the stream, so a second connection is opened below for
        // the real decode; each fetch hits the URL twice. Each stream is closed after its decode.
        BufferedInputStream bufferedInputStream = new BufferedInputStream(url.openConnection().getInputStream());
        try {
            BitmapFactory.decodeStream(bufferedInputStream, null, options);
        } finally {
            bufferedInputStream.close();
        }

        // Считаем коэффициент
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Считаем изображение с учетом коэффициента сжатия
        options.inJustDecodeBounds = false;
        bufferedInputStream = new BufferedInputStream(url.openConnection().getInputStream());
        try {
            return BitmapFactory.decodeStream(bufferedInputStream, null, options);
        } finally {
            bufferedInputStream.close();
        }
    }

    /**
     * Same two-pass decode for a drawable resource: bounds first, then the scaled decode. An
     * undecodable resource yields null rather than throwing.
     */
    public static Bitmap decodeBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        // Считаем размер изображения
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Считаем коэффициент
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Считаем изображение с учетом коэффициента сжатия
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Called on state changes, model updates and station switches.
     */
    public void handleNotification() {
        // Metadata building blocks on network image downloads, so it runs off the calling thread;
        // each call starts a new thread, and they take turns on the session metadata.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // publishNotification reads back the metadata that manageMetadata just set, so
                // both steps must run under the same lock.
                synchronized (MediaSessionUtils.this) {
                    if (manageMetadata()) {
                        publishNotification();
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the media-style notification from the metadata the session currently holds and makes
     * the service foreground with it. Nothing is posted while stopped or when the session has no
     * metadata, and a session is created first if none exists.
     */
    private void publishNotification() {
        Log.d(TAG, "publishNotification()");
        Logger.logD("ERROR: Publish notification. Is player stopped - " + mIsStopped);
        if (!mIsStopped) {
            if (mMediaSession == null) {
                if (mPlaybackService != null) {
                    mMediaSession = new MediaSessionCompat(mPlaybackService, TAG);
                } else {
                    mMediaSession = new MediaSessionCompat(SollavoApplication.getAppContext(), TAG);
                }
                mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                mMediaSession.setCallback(new MediaCallback());
            }
            MediaControllerCompat controller = mMediaSession.getController();

            final MediaMetadataCompat mediaMetadata = controller.getMetadata();

            if (mediaMetadata != null) {
                final MediaDescriptionCompat description = mediaMetadata.getDescription();

                // after onDestroy the service is gone: the application context builds it
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mPlaybackService != null ? mPlaybackService : SollavoApplication.getAppContext());
                builder
                        .setContentTitle(description.getTitle())
                        .setContentText(description.getSubtitle())
                        .setSubText(description.getDescription())
                        .setVisibility(android.support.v4.app.NotificationCompat.VISIBILITY_PUBLIC);

                Bitmap albumImage = description.getIconBitmap();

                // The icon gets its own copy; if copying fails, the notification goes out without
                // a large icon.
                if (albumImage != null && !albumImage.isRecycled()) {
                    try {
                        Bitmap largeIcon = albumImage.copy(albumImage.getConfig(), false);
                        builder.setLargeIcon(largeIcon);
                    } catch (IllegalStateException | OutOfMemoryError | NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                Intent activityIntent = null;
                // The tabbed home activity is the default unless client features say the client is
                // not tabbed.
                Class<?> homeActivityClass = TabsBaseActivity.class;

                if (SollavoDataStore.getInstance().getClientFeatures() != null) {
                    if (SollavoDataStore.getInstance().getClientFeatures().isTabbed()) {
                        homeActivityClass = TabsBaseActivity.class;
                    } else {
                        homeActivityClass = HomeActivity.class;
                    }
                }
                activityIntent = new Intent(SollavoApplication.getAppContext(), homeActivityClass);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PreferenceSettings.getInstance().setOpenedFromNotification(true);
                PendingIntent pendingActivityIntent =
                        PendingIntent.getActivity(SollavoApplication.getAppContext(), 0, activityIntent, 0);


                // Stays false when the service is gone or throws, which shows the cancel button
                // and the play action.
                boolean isPlaying = false;

                if (mPlaybackService != null) {
                    try {
                        isPlaying = mPlaybackService.isPlaying();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The cancel button is offered only while not playing, and it sends a media stop
                // key.
                NotificationCompat.MediaStyle mediaNotificationStyle = new NotificationCompat.MediaStyle()
                        .setMediaSession(mMediaSession.getSessionToken())
                        .setShowCancelButton(!isPlaying)
                        .setCancelButtonIntent(createActionIntent(KeyEvent.KEYCODE_MEDIA_STOP));

                boolean isNotificationFull = true;

                if (SollavoDataStore.getInstance().getClientFeatures() != null) {
                    if (!SollavoDataStore.getInstance().getClientFeatures().isNotificationFull()) {
                        isNotificationFull = false;
                    }
                }

                // Without a playback state, no notification is posted and the service only leaves
                // the foreground.
                if (controller.getPlaybackState() != null) {
                    int state = controller.getPlaybackState().getState();
                    // The single play/pause action is added only outside buffering and idle states
                    // and only when client features allow a full notification. It becomes the only
                    // action in the compact view, at index 0.
                    if (state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_NONE || !isNotificationFull) {

                    } else {
                        try {
                            android.support.v4.app.NotificationCompat.Action pauseAction;
                            if (isPlaying) {
                                String buttonTitle = LocaleUtils.getInstance().getString(mPlaybackService, R.string.pause);
                                pauseAction = new android.support.v4.app.NotificationCompat.Action(R.drawable.ic_player_pause,
                                        buttonTitle, createActionIntent(KeyEvent.KEYCODE_MEDIA_PAUSE));
                            } else {
                                String buttonTitle = LocaleUtils.getInstance().getString(mPlaybackService, R.string.play);
                                pauseAction = new android.support.v4.app.NotificationCompat.Action(R.drawable.ic_player_play,
                                        buttonTitle, createActionIntent(KeyEvent.KEYCODE_MEDIA_PLAY));
                            }
                            builder.addAction(pauseAction);
                            mediaNotificationStyle.setShowActionsInCompactView(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Context appContext;

                    if (mPlaybackService != null) {
                        appContext = mPlaybackService;
                    } else
                        appContext = SollavoApplication.getAppContext();

                    builder
                            .setSmallIcon(R.drawable.ic_notification)
                            .setStyle(mediaNotificationStyle)
                            .setContentIntent(pendingActivityIntent)
                            .setColor(ContextCompat.getColor(appContext, R.color.accentDark));

                    // Failures are only logged, including the null service after onDestroy.
                    try {
                        mPlaybackService.startForeground(NOTIFICATION_ID, builder.build());
                    } catch (IllegalStateException | NullPointerException e1) {
                        Logger.logE(TAG + ": IllegalStateException");
                    }

                    // Paused, failed or idle playback keeps the notification but leaves the foreground
                    if (state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_ERROR || state == PlaybackStateCompat.STATE_NONE) {
                        try {
                            mPlaybackService.stopForeground(false);
                        } catch (Exception e) {
                            Logger.logE(TAG + ": stopForeground caused Exception");
                        }
                    }

                } else {
                    try {
                        mPlaybackService.stopForeground(false);
                    } catch (Exception e) {
                        Logger.logE(TAG + ": stopForeground caused Exception");
                    }
                }
            }
        }
    }

    /**
     * Builds a broadcast carrying a key-down media-button event for this app's package. The key
     * code doubles as the request code, so play, pause and stop each get a distinct PendingIntent.
     * Returns null when the service is gone or creation fails.
     */
    private PendingIntent createActionIntent(int action) {
        PendingIntent actionIntent = null;

        try {
            if (mPlaybackService != null) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setPackage(mPlaybackService.getPackageName());

                KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, action);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, key);

                actionIntent = PendingIntent.getBroadcast(SollavoApplication.getAppContext(), action, intent, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return actionIntent;
    }

    /**
     * Reports a state to the session without rebuilding the notification; used for interim states
     * that the caller follows up itself.
     */
    private void toggleMediaPlaybackState(PlayerWrapper.State state) {
        onStateChanged(state, false);
    }

    /**
     * Replaces all session metadata with only the localized buffering subtitle, dropping title and
     * art until manageMetadata or callManageMetadata sets them again.
     */
    public void initBufferingMetadata() {
        String additionalInfo = LocaleUtils.getInstance().getString(mPlaybackService, R.string.buffering);

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, additionalInfo);
        mMediaSession.setMetadata(builder.build());
    }

    private Uri getUriFromResource(int resourceId) {
        Resources resources = mPlaybackService.getResources();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + resources.getResourcePackageName(resourceId)
                + '/' + resources.getResourceTypeName(resourceId)
                + '/' + resources.getResourceEntryName(resourceId));
    }

    /**
     * For android auto support
     */
    public void callManageMetadata() {
        // Sets text and an icon URI without loading any bitmap, reading station, show and songs
        // from SollavoDataStore rather than from the listener fields. A current station is
        // required, because its name and logo are read without a null check. Song title and artist
        // are used only when the show is live and the songs model says live; for a show that is
        // not live, for example, the title is the show's name and the subtitle the station name.
        StationInfo stationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();
        ShowModel currentShow = SollavoDataStore.getInstance().getCurrentShow();
        boolean isLiveSong = currentShow != null && currentShow.isLive();
        SongModel currentSong = null;

        if (SollavoDataStore.getInstance().getPlayingSongs() != null) {
            currentSong = SollavoDataStore.getInstance().getPlayingSongs().getCurrentSong();
            // A show that is not live keeps this false whatever the songs model reports.
            isLiveSong = isLiveSong & SollavoDataStore.getInstance().getPlayingSongs().getIsLive();
        }

        String title = stationInfo.getName();
        if (currentSong != null) {
            title = currentSong.getTitle();
        }
        if (!isLiveSong || title == null) {
            if (currentShow != null) {
                title = currentShow.getName();
            }
        }

        String subTitle = null;
        if (currentSong != null) {
            subTitle = currentSong.getArtist();
        }
        if (!isLiveSong || subTitle == null) {
            subTitle = SollavoDataStore.getInstance().getCurrentStationName();
        }

        // Station logo is the fallback image; a song or show image URL replaces it as for the
        // title; a song without an image URL keeps the logo.
        Uri imageURL = getUriFromResource(stationInfo.getLogoResourceId());
        if (currentSong != null && currentSong.getImageUrl() != null) {
            imageURL = Uri.parse(currentSong.getImageUrl());
        }
        if (!isLiveSong || imageURL == null) {
            if (currentShow != null) {
                imageURL = Uri.parse(currentShow.getImageUrl());
            }
        }

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subTitle)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, imageURL.toString());
        mMediaSession.setMetadata(builder.build());
    }

    /**
     * After the switcher changes station, shows buffering text, starts live playback of the new
     * station, then rebuilds the notification.
     */
    @Override
    public void onStationSwitchedSuccess() {
        initBufferingMetadata();
        PlaybackServiceHelper.playLive(mPlaybackService);
        handleNotification();
    }

    /**
     * Broadcasts the station-switched action from the service; nothing is sent after onDestroy.
     */
    private void sendStationSwitchBroadcast() {
        if (mPlaybackService != null) {
            Intent intent = new Intent();
            intent.setAction("com.sollavo.playback.STATION_SWITCHED");
            mPlaybackService.sendBroadcast(intent);
        }
    }

    /**
     * Readable name of a KeyEvent action for logging; values without a case print as their number.
     */
    public static String actionToString(int action) {
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";

            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            case KeyEvent.ACTION_MULTIPLE:
                return "ACTION_MULTIPLE";
            default:
                return Integer.toString(action);
        }
    }

    /**
     * Delegates to KeyEvent for a readable key-code name.
     */
    public static String keyCodeToString(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode);
    }
}
