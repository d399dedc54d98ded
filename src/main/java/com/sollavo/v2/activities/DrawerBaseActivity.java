package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.common.ActionBarListener;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.view.KissActionBar;
import com.sollavo.v2.view.MessageDialog;
import com.sollavo.v2.view.MiniPlayerView;
import com.bralevio.v2.rc.R;

/**
 * Base of the app's screens: the subclass's layout goes into the content frame of a drawer
 * layout, above the mini player that drives the playback service. Follows the station's current
 * show and song (refreshPage) and the service's state broadcasts (onPlaybackStateChanged).
 */
public abstract class DrawerBaseActivity extends AppCompatActivity implements DataStore.ModelsListener, MiniPlayerView.Listener {

    /** Extra with the source of the page that opened the screen (a feed tile's source). */
    public static final String PAGE_SOURCE_KEY = "com.sollavo.v2.activities.PAGE_SOURCE_KEY";
    private static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    private static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";
    private static final String ERROR_DIALOG_TAG = "error_dialog";
    private static final int MENU_SHARE = Menu.FIRST;
    private static final int MENU_CONTACT = Menu.FIRST + 1;

    protected boolean isOnDemandOnly;

    private DrawerLayout mDrawerLayout;
    private MiniPlayerView mMiniPlayer;
    private ShowModel mCurrentShow;
    private SongModel mPlayingSong;
    private boolean mIsSongLive;

    private final BroadcastReceiver mPlaybackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaybackService.PlaybackState state = (PlaybackService.PlaybackState) intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY);
            // The preroll notice carries no state
            if (state != null) {
                onPlaybackStateChanged(state);
                updateMiniPlayerUI(state);
            }
            // Runs for every broadcast, including the stateless ones, so a station switch updates
            // the name and show.
            refreshMiniPlayer();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        // False while the client features are not loaded yet. It is read only once, per screen
        // creation.
        isOnDemandOnly = clientFeatures != null && clientFeatures.isOnDemandOnly();
    }

    /**
     * Puts the layout into the drawer layout's content frame, then sets the title and the mini
     * player.
     */
    @Override
    public void setContentView(int layoutResID) {
        // The drawer layout, mini player and listeners exist only after this call. onStart and the
        // drawer methods use them, so every subclass must call setContentView in onCreate.
        super.setContentView(R.layout.drawer_base_activity);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // attachToRoot true: the subclass layout becomes a child of content_frame.
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame), true);
        mMiniPlayer = (MiniPlayerView) findViewById(R.id.mini_player);
        mMiniPlayer.setListener(this);
        findViewById(R.id.drawer_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawerItem(null, new Intent(DrawerBaseActivity.this, HomeActivity.class));
            }
        });
        findViewById(R.id.drawer_player).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawerItem(PageModel.Type.FULLPLAYERHOME, new Intent(DrawerBaseActivity.this, ExpandedPlayerActivity.class));
            }
        });

        // getToolbarTitle and onContentViewSet run inside the subclass's setContentView call.
        // Subclass fields assigned after that call are still unset when they run.
        setToolbarTitle(getToolbarTitle());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Only main screens swap the up arrow for the drawer icon; onOptionsItemSelected
            // follows the same split.
            if (isMainScreen()) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
            }
        }
        onContentViewSet();
    }

    /**
     * Called once the content view is in place; shows what plays and in which state.
     */
    protected void onContentViewSet() {
        refreshMiniPlayer();
        // The helper's isPlaying wins. Otherwise the service state is shown, or INITIAL when no
        // service exists.
        updateMiniPlayerUI(isPlaying() ? PlaybackService.PlaybackState.PLAYING : getServicePlaybackState());
    }

    private void openDrawerItem(PageModel.Type itemType, Intent intent) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        // Picking the item of the current screen only closes the drawer. For the home, both types
        // are null.
        if (itemType != getDrawerItemType()) {
            startActivity(intent, null, false, false, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED);
        filter.addAction(PlaybackService.MESSAGE_PLAYBACK_STATION_SWITCHED);
        // Registered in onStart and unregistered in onStop, so the pair must stay balanced.
        registerReceiver(mPlaybackReceiver, filter);
        mMiniPlayer.volumeMonitoring(true);

        SollavoDataStore dataStore = SollavoDataStore.getInstance();
        // Registers first, then reads the cached values, so an update between the two is not lost.
        // The first read refreshes only if it differs from the initial null, null, false.
        dataStore.registerListeners(this, CURRENT_SHOW_NOTIFICATION, PLAYING_SONGS_NOTIFICATION);
        PlayingSongsModel playingSongs = dataStore.getPlayingSongs();
        setLiveModels(dataStore.getCurrentShow(), playingSongs != null ? playingSongs.getCurrentSong() : null,
                playingSongs != null && playingSongs.getIsLive());
    }

    /**
     * Back from another screen: broadcasts sent meanwhile were missed, so the mini player is read
     * again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        onContentViewSet();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mPlaybackReceiver);
        mMiniPlayer.volumeMonitoring(false);
        // These names must match the ones registered in onStart.
        SollavoDataStore.getInstance().unregisterListeners(this, CURRENT_SHOW_NOTIFICATION, PLAYING_SONGS_NOTIFICATION);
    }

    @Override
    public void onBackPressed() {
        // mDrawerLayout is null when setContentView was never called.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu at all.
        if (!shouldInflateMenu()) {
            return false;
        }
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.share);
        menu.add(Menu.NONE, MENU_CONTACT, Menu.NONE, R.string.contact);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isMainScreen()) {
                    openDrawer();
                } else {
                    finish();
                }
                return true;
            case MENU_SHARE:
                onPlayerShareTapped();
                return true;
            case MENU_CONTACT:
                onPlayerContactTapped();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // ---- data store

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // The subclass is told about every notification first, including its own names, before the
        // live models are updated.
        notifiedModelFetched(notificationName, model);
        if (CURRENT_SHOW_NOTIFICATION.equals(notificationName) && model instanceof ShowModel) {
            // A show update keeps the last known song and its live flag; a song update keeps the
            // show.
            setLiveModels((ShowModel) model, mPlayingSong, mIsSongLive);
        } else if (PLAYING_SONGS_NOTIFICATION.equals(notificationName) && model instanceof PlayingSongsModel) {
            PlayingSongsModel playingSongs = (PlayingSongsModel) model;
            setLiveModels(mCurrentShow, playingSongs.getCurrentSong(), playingSongs.getIsLive());
        }
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        notifiedModelFetchFailed(notificationName, error);
    }

    private void setLiveModels(ShowModel show, SongModel song, boolean isSongLive) {
        // Compared with equals. A re-fetch that returns equal models triggers no refresh, and the
        // fields are stored either way.
        boolean changed = !same(mCurrentShow, show) || !same(mPlayingSong, song) || mIsSongLive != isSongLive;
        mCurrentShow = show;
        mPlayingSong = song;
        mIsSongLive = isSongLive;
        if (changed) {
            refreshMiniPlayer();
            refreshPage(show, song, isSongLive);
        }
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // ---- mini player

    protected MiniPlayerView getMiniPlayerView() {
        return mMiniPlayer;
    }

    /**
     * Shows the played show, or the station's current show when nothing was played, and the
     * station name. A video keeps the title its screen gives.
     */
    protected void refreshMiniPlayer() {
        // The video screen sets its own title, so nothing here may overwrite it.
        if (mMiniPlayer.getPlayerType() == MiniPlayerView.PlayerType.VIDEOPLAYER) {
            return;
        }
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        if (show == null) {
            show = mCurrentShow;
        }
        // With no show anywhere, the previous title stays on the mini player.
        if (show != null) {
            mMiniPlayer.setPlayed(show.getName(), show.getDescription());
        }
        mMiniPlayer.setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
    }

    protected void updateMiniPlayerUI(PlaybackService.PlaybackState state) {
        mMiniPlayer.setPlaybackState(state);
    }

    private PlaybackService.PlaybackState getServicePlaybackState() {
        PlaybackService service = PlaybackService.getInstance();
        return service != null ? service.getPlaybackState() : PlaybackService.PlaybackState.INITIAL;
    }

    public boolean isPlaying() {
        return PlaybackServiceHelper.isPlaying();
    }

    /**
     * Resumes a paused service; otherwise plays live on the live player or with nothing played
     * yet, else plays the played show again.
     */
    @Override
    public void onPlayTapped() {
        // LOADING is shown at once; the next state broadcast replaces it.
        updateMiniPlayerUI(PlaybackService.PlaybackState.LOADING);
        ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
        // A paused service is resumed even on the live player.
        if (getServicePlaybackState() == PlaybackService.PlaybackState.PAUSED) {
            PlaybackServiceHelper.resume(this);
        } else if (playedShow == null || mMiniPlayer.getPlayerType() == MiniPlayerView.PlayerType.LIVEPLAYER) {
            PlaybackServiceHelper.playLive(this);
        } else {
            PlaybackServiceHelper.play(this, playedShow, getPageSourceValue());
        }
    }

    @Override
    public void onPauseTapped() {
        PlaybackServiceHelper.pause(this);
        updateMiniPlayerUI(PlaybackService.PlaybackState.PAUSED);
    }

    @Override
    public void onStopTapped() {
        PlaybackServiceHelper.stop(this, true);
        updateMiniPlayerUI(PlaybackService.PlaybackState.INITIAL);
    }

    @Override
    public void onBackwardTapped30() {
        calculateSeekPosition(-30);
    }

    @Override
    public void onForwardTapped30() {
        calculateSeekPosition(30);
    }

    /** Audio: back to the start of the show. */
    @Override
    public void onBackwardTapped() {
        PlaybackService service = PlaybackService.getInstance();
        if (service != null) {
            service.setPosition(0);
        }
    }

    /** Audio: to the end of the show, after which the service plays the next one. */
    @Override
    public void onForwardTapped() {
        PlaybackService service = PlaybackService.getInstance();
        // With an unknown duration (0 or less) the tap does nothing.
        if (service != null && service.getDuration() > 0) {
            service.setPosition(service.getDuration());
        }
    }

    /**
     * Moves the played stream by the given seconds, kept within [0, duration] (duration when
     * known).
     */
    protected void calculateSeekPosition(int seconds) {
        PlaybackService service = PlaybackService.getInstance();
        if (service != null) {
            // Seconds to ms, floored at 0. At 10,000 ms, -30 gives max(0, -20,000) = 0. At 100,000
            // ms with a 110,000 ms duration, +30 gives 130,000, capped to 110,000.
            int position = Math.max(0, service.getPosition() + seconds * 1000);
            int duration = service.getDuration();
            // When the duration is unknown, only the lower bound applies.
            if (duration > 0 && position > duration) {
                position = duration;
            }
            service.setPosition(position);
        }
    }

    public void onPlayerShareTapped() {
        onActionTapped(KissActionBar.ActionBarItemType.Share);
    }

    public void onPlayerContactTapped() {
        onActionTapped(KissActionBar.ActionBarItemType.GetInTouch);
    }

    /** Share and contact act on the played show, or the current show when nothing was played. */
    private void onActionTapped(KissActionBar.ActionBarItemType type) {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        ActionBarListener actionListener = new ActionBarListener(this);
        // A new listener per tap, bound to the show at that moment.
        actionListener.setShow(show != null ? show : mCurrentShow);
        actionListener.onActionTapped(type, null);
    }

    // ---- drawer, title, navigation

    protected void lockDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    protected void unlockDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    protected void openDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Closes the drawer when it is open, else the screen.
     */
    protected void closeExpandedPlayer() {
        // Back-button behaviour for screens that handle closing themselves.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            finish();
        }
    }

    protected void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    protected String getPageSourceValue() {
        // Null when the screen was opened without a page source.
        return getIntent().getStringExtra(PAGE_SOURCE_KEY);
    }

    /** The last on-demand show played (on-demand-only clients). */
    protected ShowModel getLatestPlayedShow() {
        PodcastOnlyModel lastPlayed = PreferenceSettings.getInstance().getLastPlayedShow();
        // Null when no on-demand show was stored.
        return lastPlayed != null ? lastPlayed.getPlayedShow() : null;
    }

    /** Opens a show's link (its web stream page) in the web screen. */
    protected void openSCLink(String url) {
        startActivity(WebActivity.getWebActivityIntent(this, url, null, false, false, false));
    }

    /**
     * Starts the intent with the options; animated fades between the screens, finishCurrent
     * closes this one, clearTop returns to an existing instance of the target.
     */
    public void startActivity(Intent intent, Bundle options, boolean animated, boolean finishCurrent, boolean clearTop) {
        if (clearTop) {
            // With CLEAR_TOP the screens above an existing target are closed and it comes to the
            // front.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent, options);
        if (animated) {
            // The transition must be set right after startActivity to apply to this switch.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        if (finishCurrent) {
            // Finished after the start, so the next screen is already on its way.
            finish();
        }
    }

    // ---- error message

    /**
     * Shows the message in a dialog; closing it retries the screen's main request.
     */
    protected void showErrorMessage(String message) {
        MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putString(MessageDialog.MESSAGE_KEY, message);
        dialog.setArguments(arguments);
        dialog.setOnFinishMessageDialogListener(new MessageDialog.onFinishMessageDialogListener() {
            @Override
            public void onFinishedMessageDialog() {
                // Any close of the dialog retries, whatever the user chose.
                retryMainModelRequest();
            }
        });
        // Dismisses an earlier dialog first, so only one dialog holds the tag.
        hideErrorContainer();
        // Allows a commit after the state was saved; such a dialog is not restored with the
        // screen.
        getSupportFragmentManager().beginTransaction().add(dialog, ERROR_DIALOG_TAG).commitAllowingStateLoss();
    }

    protected void hideErrorContainer() {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(ERROR_DIALOG_TAG);
        if (dialog instanceof MessageDialog) {
            ((MessageDialog) dialog).dismissAllowingStateLoss();
        }
    }

    // ---- what each screen says

    protected abstract String getToolbarTitle();

    protected abstract boolean isMainScreen();

    /** The drawer item this screen is (null for the home). */
    protected abstract PageModel.Type getDrawerItemType();

    /** Whether the action bar offers share and contact for the played show. */
    protected abstract boolean shouldInflateMenu();

    protected abstract void notifiedModelFetched(String notificationName, Object model);

    protected abstract void notifiedModelFetchFailed(String notificationName, Throwable error);

    protected abstract void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState);

    /** The station's current show or playing song changed (isLive: the song is on air). */
    protected abstract void refreshPage(ShowModel show, SongModel song, boolean isLive);

    protected abstract void retryMainModelRequest();
}
