/*
 * Builds a grid of feed tiles under a full-width hero and keeps it in step with the data store.
 * onCreate lays out the drawer frame, builds the grid from the client features and opens any push
 * link. onStart registers for the feed and features notifications and binds a cached feed at once.
 * Fetched models reach notifiedModelFetched through the base's onModelFetched, and show or song
 * changes arrive in refreshPage. The feed, show and song are kept in fields so that a grid rebuilt
 * for new features can be filled again.
 */
package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.HomeAdapter;
import com.bralevio.v2.rc.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: the station's home feed, a hero row (current show, playing song or image) above
 * the feed's tiles. Tiles open by type: videos in the video player, shows in the expanded player,
 * apps by their package, anything else by its click URL in the web screen.
 */
public class HomeActivity extends DrawerBaseActivity implements HomeAdapter.OnItemClickListener {

    /** Put by GcmIntentService on the launch intent: the push's deep-link JSON. */
    public static final String NOTIFICATION_PARAMS_KEY = "com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS";
    /**
     * Notification names registered with the data store in onStart and matched in
     * notifiedModelFetched and notifiedModelFetchFailed.
     */
    private static final String HOME_FEED_NOTIFICATION = "HOME_FEED_NOTIFICATION";
    private static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";
    /**
     * Used when the client features are missing or give zero or fewer columns.
     */
    private static final int DEFAULT_COLUMNS = 2;

    private RecyclerView mRecyclerView;
    private HomeAdapter mAdapter;
    /**
     * Kept so that a rebuilt adapter can be bound again; stays null until the store has a feed.
     */
    private FeedModel mFeed;
    private ShowModel mShow;
    private SongModel mSong;
    /**
     * The column count and margin flag the current grid was built with, compared against newly
     * fetched features.
     */
    private int mColumns;
    private boolean mTileMargins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the base override inflates home_activity into the
        // drawer layout's content frame.
        setContentView(R.layout.home_activity);
        mRecyclerView = (RecyclerView) findViewById(R.id.home_recycler_view);
        setupFeedList(SollavoDataStore.getInstance().getClientFeatures());
        // The push link is read only here, once per created screen.
        openDeepLink(getIntent().getStringExtra(NOTIFICATION_PARAMS_KEY));
    }

    /**
     * Columns and tile margins come from the client features, so the list is built again when
     * they change. The hero row spans the whole row.
     */
    private void setupFeedList(ClientFeaturesModel clientFeatures) {
        mColumns = getColumns(clientFeatures);
        mTileMargins = clientFeatures != null && clientFeatures.getUseTileMargin();
        // Final so the span lookup below can read its span count.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, mColumns);
        mAdapter = new HomeAdapter(this);
        mAdapter.setOnItemClickListener(this);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 2 columns the hero takes span 2 and fills its row, and each tile takes span
                // 1, so tiles sit two to a row.
                return mAdapter.isHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // The new adapter starts empty, so the stored feed and hero models are set on it again.
        // Passing mSong != null as isLive works because refreshPage keeps a song only when it is
        // on air.
        bindFeed();
        refreshPage(mShow, mSong, mSong != null);
    }

    private static int getColumns(ClientFeaturesModel clientFeatures) {
        // Features giving 3 columns yield 3; null features or a count of 0 yield DEFAULT_COLUMNS,
        // 2.
        return clientFeatures != null && clientFeatures.getNumOfColumns() > 0 ? clientFeatures.getNumOfColumns() : DEFAULT_COLUMNS;
    }

    private void bindFeed() {
        // Before any feed has arrived nothing is bound, and the adapter keeps what it has.
        if (mFeed != null) {
            mAdapter.setHeroType(mFeed.getHeroType());
            mAdapter.setHeroImage(mFeed.getHeroImage());
            mAdapter.setHeroRatio(mFeed.getHeroRatio());
            mAdapter.setFeed(mFeed.getTiles());
        }
    }

    /** A push's click URL (or link) opens in the web screen. */
    private void openDeepLink(String notificationParams) {
        if (notificationParams != null) {
            try {
                JSONObject params = new JSONObject(notificationParams);
                // optString falls back to link only when clickurl is absent. A present but empty
                // clickurl stays empty, and with neither key the result is empty, so nothing
                // opens.
                String url = params.optString("clickurl", params.optString("link"));
                if (!TextUtils.isEmpty(url)) {
                    startActivity(WebActivity.getWebActivityIntent(this, url, null, false, false, false));
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged; the home screen still shows.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        // The base onStart may call refreshPage, which needs mAdapter, so onCreate must already
        // have built the list.
        super.onStart();
        SollavoDataStore dataStore = SollavoDataStore.getInstance();
        dataStore.registerListeners(this, HOME_FEED_NOTIFICATION, CLIENT_FEATURES_NOTIFICATION);
        // A cached feed is shown at once; when the store has none, the list waits for
        // HOME_FEED_NOTIFICATION.
        FeedModel feed = dataStore.getHomeFeed();
        if (feed != null) {
            mFeed = feed;
            bindFeed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so a stopped screen receives no feed or features
        // updates.
        SollavoDataStore.getInstance().unregisterListeners(this, HOME_FEED_NOTIFICATION, CLIENT_FEATURES_NOTIFICATION);
    }

    @Override
    protected void notifiedModelFetched(String notificationName, Object model) {
        if (HOME_FEED_NOTIFICATION.equals(notificationName) && model instanceof FeedModel) {
            // A feed that arrives after a failure dismisses the open error dialog.
            hideErrorContainer();
            mFeed = (FeedModel) model;
            bindFeed();
        } else if (CLIENT_FEATURES_NOTIFICATION.equals(notificationName) && model instanceof ClientFeaturesModel) {
            ClientFeaturesModel clientFeatures = (ClientFeaturesModel) model;
            // The grid is rebuilt only when the values differ, for example when the features go
            // from 2 to 3 columns. Equal values keep the current adapter and layout manager.
            if (getColumns(clientFeatures) != mColumns || clientFeatures.getUseTileMargin() != mTileMargins) {
                setupFeedList(clientFeatures);
            }
        }
    }

    @Override
    protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
        if (HOME_FEED_NOTIFICATION.equals(notificationName)) {
            // Only a feed failure shows the dialog, whose closing calls retryMainModelRequest. A
            // failed features fetch leaves the current grid as it is.
            showErrorMessage(LocaleUtils.getInstance().getString(R.string.connection_error_message));
        }
    }

    /** The feed again, with the client features if they failed too, and the hero's show and songs (the base follows those). */
    @Override
    protected void retryMainModelRequest() {
        SollavoDataStore dataStore = SollavoDataStore.getInstance();
        dataStore.getHomeFeed();
        dataStore.getClientFeatures();
        dataStore.getCurrentShow();
        dataStore.getPlayingSongs();
    }

    /**
     * The hero shows the song only while it is on air.
     */
    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
        mShow = show;
        // When isLive is false the song is dropped, and the hero shows no song.
        mSong = isLive ? song : null;
        // A null show leaves the hero's previous show in place rather than clearing it.
        if (mShow != null) {
            mAdapter.setCurrentShow(mShow);
        }
        mAdapter.setPlayingSong(mSong);
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
        // The feed does not change with playback; the mini player shows it.
    }

    @Override
    public void onHeroClick(ShowModel show, View view) {
        // The hero has no source, so the player's PAGE_SOURCE_KEY extra is null.
        startActivity(getPlayerIntent(show, null));
    }

    @Override
    public void onTileClick(TileModel tile, int position, View view) {
        // The order of checks decides: a video tile always opens as video, even with a show
        // attached, and a show tile opens the player before the app and URL checks are tried.
        if (tile.getType() == TileModel.Type.VIDEO) {
            startActivity(ExpandedPlayerActivity.getVideoIntent(this, tile.getClickUrl(), tile.getTitle(), tile.getSummary(), false, false, false));
        } else if (tile.getShow() != null) {
            startActivity(getPlayerIntent(tile.getShow(), tile.getSource()));
        } else if (tile.getType() == TileModel.Type.LAUNCH_APP && !TextUtils.isEmpty(tile.getPackageName())
                && getPackageManager().getLaunchIntentForPackage(tile.getPackageName()) != null) {
            startActivity(getPackageManager().getLaunchIntentForPackage(tile.getPackageName()));
        } else if (!TextUtils.isEmpty(tile.getClickUrl())) {
            startActivity(WebActivity.getWebActivityIntent(this, tile.getClickUrl(), tile.getTitle(), false, false, false));
        }
    }

    /** The expanded player for the show, playing it at once. */
    private Intent getPlayerIntent(ShowModel show, String source) {
        Intent intent = new Intent(this, ExpandedPlayerActivity.class);
        intent.putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show);
        intent.putExtra(ExpandedPlayerActivity.AUTOPLAY, true);
        // The player reads this back through getPageSourceValue and passes it to
        // PlaybackServiceHelper.play when the show is played again.
        intent.putExtra(PAGE_SOURCE_KEY, source);
        return intent;
    }

    @Override
    protected String getToolbarTitle() {
        // Read once, when the base's setContentView sets the title.
        return SollavoDataStore.getInstance().getCurrentStationName();
    }

    @Override
    protected boolean isMainScreen() {
        // As the main screen, the up button shows the drawer icon and opens the drawer instead of
        // finishing.
        return true;
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        // Null matches the drawer's home item, so tapping home in the drawer only closes the
        // drawer.
        return null;
    }

    @Override
    protected boolean shouldInflateMenu() {
        return true;
    }
}
