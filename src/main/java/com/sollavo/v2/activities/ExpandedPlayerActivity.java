/*
 * A full-screen player screen that either hosts a YouTube video in an embedded fragment or shows a
 * hero view for a live or on-demand show played by the playback service. onCreate reads the intent
 * extras, setupExpandedPlayer picks the player type, and for a show invokePlay may start playback,
 * sometimes only after an asynchronous link check. Mini-player taps go to the base class for audio
 * and to the YouTube player for video, where next and previous walk the videos posts list by
 * matching the current click URL. The YouTube player arrives through onInitializationSuccess, is
 * released in onStop and is requested again in onRestart. Initialization failures and unplayable
 * videos finish this screen and reopen the URL in WebActivity.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.NativePlayerWrapper;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.ActionBarListener;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.LinkChecker;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.KissActionBar;
import com.sollavo.v2.view.MiniPlayerView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the YouTube listener interfaces itself, so the initialized player and its playback
 * and state events all come back to this activity.
 */
public class ExpandedPlayerActivity extends DrawerBaseActivity implements YouTubePlayer.OnInitializedListener, YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener, RemindersManager.Listener {

	/**
	 * Extras written by getVideoIntent and read in onCreate and manageIntent for the video path.
	 */
	protected static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";
	protected static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
	protected static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";
	protected static final String SUMMARY_KEY = "com.sollavo.kiss.WebActivity.WEB_SUMMARY_KEY";
	private static final String TAG = "ExpandedPlayerActivity";
	protected static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY";
	/**
	 * Extras read in onCreate, setupExpandedPlayer and invokePlay for the show path; a missing
	 * boolean extra counts as false.
	 */
	public static final String SHOW_MODEL_KEY = "com.sollavo.kiss.showdetails.SHOW_MODEL_KEY";
	public static final String BY_SHOWS_KEY = "com.sollavo.kiss.showdetails.BYSHOWS";
	public static final String AUTOOPENPLAYER = "com.sollavo.kiss.showdetails.AUTOOPENPLAYER";
	public static final String AUTOPLAY = "com.sollavo.kiss.showdetails.AUTOPLAY";
	public static final String SHAREDNAME_KEY = "com.sollavo.kiss.showdetails.SHAREDNAME";
	public static final String FROM_DEEP_LINK = "com.sollavo.kiss.showdetails.FROMDEEPLINK";
	public static final String ENDLESS_KEY = "com.sollavo.kiss.showdetails.ENDLESS";
	/**
	 * Passed to the fragment's initialize call in PlayerYouTubeFrag.init.
	 */
	private static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

	/**
	 * Non-null only between onInitializationSuccess and onStop, an initialization failure or a
	 * NOT_PLAYABLE error, so most uses check it for null first.
	 */
	private YouTubePlayer mYouTubePlayer;

	/**
	 * False only when the activity was opened with the shared name "hero"; it blocks autoplay in
	 * onCreate.
	 */
	private boolean shouldStartPlay;

	private HeroView mHeroView;
	private ShowModel mShow;

	private ActionBarListener _actionListener;
	private BroadcastReceiver _downloadManagerBroadcastReceiver;
	/**
	 * True when onCreate ran without saved state, so playback is started only on a fresh launch
	 * and not on recreation.
	 */
	private boolean isNotSavedInstanceExists;
	private MiniPlayerView mMiniPlayer;
	/**
	 * Touch positions of the current swipe on the hero area; zero means the position has not been
	 * seen yet.
	 */
	private float globalY1;
	private float globalY2;
	private ImageView closePlayer;
	private ImageView contactUs;
	private ImageView shareBtn;
	/**
	 * Decides whether transport taps go to the base class or to the YouTube player; set to
	 * POSTPLAYER in onCreate, then possibly changed by setupExpandedPlayer.
	 */
	private MiniPlayerView.PlayerType playerType;
	private FrameLayout youtubeContainer;
	private boolean isFromDeepLink = false;
	/**
	 * Set by getToolbarTitle when the client's pages include this screen's drawer type; it turns
	 * the close button into a drawer button, hides sharing and keeps the screen open with no show.
	 */
	private boolean isFullPlayerAsHome = false;
	/**
	 * The YouTube URL now loaded; next and previous replace it, and onInitializationSuccess and
	 * loadYoutubeUrl fill in a default when it is empty.
	 */
	protected String mUrl;
	private static final int DELETE_BUTTON = 68473421;

	/**
	 * YouTube fragment that keeps its URL in the fragment arguments; init starts the asynchronous
	 * player setup, whose result goes to the given listener.
	 */
	public static class PlayerYouTubeFrag extends YouTubePlayerSupportFragment {

		public static PlayerYouTubeFrag newInstance(String url) {
			PlayerYouTubeFrag playerYouTubeFrag = new PlayerYouTubeFrag();
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			playerYouTubeFrag.setArguments(bundle);
			return playerYouTubeFrag;
		}

		/**
		 * Private, but the outer activity can call it because the class is nested; both
		 * manageIntent and onRestart do so.
		 */
		private void init(YouTubePlayer.OnInitializedListener listener) {
			this.initialize(YOUTUBE_API_KEY, listener);
		}
	}

	/**
	 * The window flags are set before super.onCreate, and the views are found before
	 * setupExpandedPlayer, which reads closePlayer, contactUs, shareBtn, mUrl and mShow.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Lets the layout extend under the status bar while keeping stable insets.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		getWindow().getAttributes().format = PixelFormat.RGBA_8888;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.expanded_player_activity);
		mHeroView = (HeroView) findViewById(R.id.showDetailsHeroView);
		youtubeContainer = (FrameLayout) findViewById(R.id.youtube_container);
		mMiniPlayer = getMiniPlayerView();
		if (mMiniPlayer != null) {
			mMiniPlayer.setButtonsEnabling(!isFullPlayerAsHome);
		}
		configureHeroView(mHeroView);

		playerType = MiniPlayerView.PlayerType.POSTPLAYER;
		// manageIntent reads this key again.
		mUrl = getIntent().getStringExtra(URL_KEY);
		mShow = getIntent().getParcelableExtra(SHOW_MODEL_KEY);
		// The by-shows flag is stored in the preferences singleton, so it outlives this screen.
		PreferenceSettings.getInstance().setSwitchByShows(getIntent().getBooleanExtra(BY_SHOWS_KEY, false));
		closePlayer = (ImageView) findViewById(R.id.close_player_button);
		// In full-player-home mode the close button opens the drawer instead of closing the
		// screen, and the drawer is unlocked.
		if (isFullPlayerAsHome) {
			closePlayer.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_drawer));
			unlockDrawer();
		} else {
			lockDrawer();
		}
		closePlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isFullPlayerAsHome) {
					closeExpandedPlayer();
				} else {
					openDrawer();
				}
			}
		});
		contactUs = (ImageView) findViewById(R.id.contact_us_button);
		shareBtn = (ImageView) findViewById(R.id.share_button);
		_actionListener = new ActionBarListener(this);
		isNotSavedInstanceExists = savedInstanceState == null;

		// A downward swipe on the hero area closes the expanded player
		findViewById(R.id.expanded_hero_container).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Example: down at y=100 sets Y1=100 and Y2=0, so move events change nothing; up
				// at y=300 falls through into default with Y2=300, and 100 < 300 closes the
				// player. A gesture that starts at exactly y=0 never closes.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						globalY1 = event.getY();
						// a new gesture: the up position of the last one is no longer compared
						globalY2 = 0;
						return true;
					case MotionEvent.ACTION_UP:
						// No break: ACTION_UP falls through so the comparison runs with the new up
						// position.
						globalY2 = event.getY();
					default:
						if (globalY1 != 0 && globalY2 != 0) {
							if (globalY1 < globalY2) {
								closeExpandedPlayer();
							}
						}
						return ExpandedPlayerActivity.super.onTouchEvent(event);
				}
			}
		});
		setupExpandedPlayer();

		boolean autoPlay = getIntent().getBooleanExtra(AUTOPLAY, false);
		isFromDeepLink = getIntent().getBooleanExtra(FROM_DEEP_LINK, false);
		String sharedName = getIntent().getStringExtra(SHAREDNAME_KEY);
		// A missing shared name allows playback; only the value "hero" stops it.
		shouldStartPlay = sharedName == null || !sharedName.equals("hero");

		Log.d("BJ", "ShowDetailsActity savedInstanceState=" + isNotSavedInstanceExists + " autoPlay=" + autoPlay);
		if (isNotSavedInstanceExists) {
			// with no show (none found, or none yet on the player home) there is nothing to play
			if (shouldStartPlay & autoPlay && mShow != null) {
				// The reload flag is set before invokePlay, which may also set it itself when the
				// same show is already playing.
				PlaybackService.setShouldReload(true);
				invokePlay();
			} else {
				// Without autoplay, a stored position above zero clears the reload flag instead of
				// starting anything.
				if (getStoredPosition() > 0) {
					PlaybackService.setShouldReload(false);
				}

			}
		}
	}

	/**
	 * Returns no title, but as a side effect computes isFullPlayerAsHome; a null anywhere in the
	 * client features, pages model or pages list gives false.
	 */
	@Override
	protected String getToolbarTitle() {
		PageModel.Type menuItemType = getDrawerItemType();
		ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
		isFullPlayerAsHome = clientFeatures != null && clientFeatures.getPagesModel() != null && clientFeatures.getPagesModel().getPages() != null && searchForFullPlayerType(clientFeatures.getPagesModel().getPages(), menuItemType);
		return "";
	}

	/**
	 * True as soon as one page has the given type; a null or empty list gives false.
	 */
	private boolean searchForFullPlayerType(List<PageModel> pages, PageModel.Type type) {
		boolean result = false;
		if (pages != null && !pages.isEmpty()) {
			for (PageModel page :
					pages) {
				if (page.getType() == type) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * In on-demand-only mode, this returns the last played podcast's position. Otherwise it
	 * returns the position saved under the played show's stream URL. Endless live shows and a
	 * missing show give 0.
	 */
	public int getStoredPosition() {
		int result = 0;
		if (isOnDemandOnly) {
			PodcastOnlyModel podcastOnlyModel = PreferenceSettings.getInstance().getLastPlayedShow();
			if (podcastOnlyModel != null) {
				result = podcastOnlyModel.getPlayedPosition();
			}
		} else {
			ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
			boolean isEndlessLive = playedShow != null && playedShow.isLive() && playedShow.isEndless();
			if (playedShow != null && !isEndlessLive) {
				result = PreferenceSettings.getInstance().getShowPosition(playedShow.getStreamUrl());
			}
		}
		return result;
	}

	@Override
	protected boolean isMainScreen() {
		return isFullPlayerAsHome;
	}

	@Override
	protected PageModel.Type getDrawerItemType() {
		return PageModel.Type.FULLPLAYERHOME;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The toolbar up button closes the player, just as the back key does.
			case android.R.id.home:
				closeExpandedPlayer();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	protected boolean shouldInflateMenu() {
		return false;
	}

	@Override
	protected void onContentViewSet() {
		super.onContentViewSet();
	}

	private void configureHeroView(HeroView hero) {
		hero.setBlurBackground(false);
		hero.setShowInfoVisibility(false);
		hero.configureHeroImage();
		hero.invalidate();
	}

	/**
	 * Paired with the unregister in onStop, so played-show notifications arrive only while the
	 * screen is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
	}

	/**
	 * The YouTube player is released and cleared here, so any use after onStop must check it for
	 * null; onRestart asks for a new one.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		PlaybackDataStore.getInstance().unregisterListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
		getMiniPlayerView().volumeMonitoring(false);
		if (mYouTubePlayer != null) {
			mYouTubePlayer.release();
			mYouTubePlayer = null;
		}
	}

	/**
	 * onStop released the player, so an existing fragment in the container is asked for a new one;
	 * on the show path there is no fragment and nothing happens.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		PlayerYouTubeFrag playerFrag = (PlayerYouTubeFrag) getSupportFragmentManager().findFragmentById(R.id.youtube_container);
		if (playerFrag != null) {
			playerFrag.init(this);
		}
	}

	/**
	 * A non-empty mUrl selects the video path; otherwise the show path is used, and it may finish
	 * the activity.
	 */
	private void setupExpandedPlayer() {
		if (!TextUtils.isEmpty(mUrl)) {
			// youtube
			playerType = MiniPlayerView.PlayerType.VIDEOPLAYER;
			if (mHeroView != null) {
				mHeroView.setVisibility(View.GONE);
			}
			if (youtubeContainer != null) {
				youtubeContainer.setVisibility(View.VISIBLE);
			}
			// The same getPosts call is repeated by onForwardTapped and onBackwardTapped, which
			// walk the returned list.
			SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, getPageSourceValue(), false);
			manageIntent();
		} else {
			// live or on-demand
			if (mShow == null) {
				mShow = PlaybackDataStore.getInstance().getPlayedShow();

				if (mShow == null) {
					if (isOnDemandOnly) {
						mShow = getLatestPlayedShow();
					} else {
						mShow = SollavoDataStore.getInstance().getCurrentShow();
					}
				}
			}
			// Without a show, the screen closes unless it is the full player home; the return
			// skips the mini-player setup below.
			if (mShow == null && !isFullPlayerAsHome) {
				Log.e(TAG, "onCreate. Show is null. Closing activity.");
				finish();
				return;
			}

			// The show counts as live when its stream URL equals the current show's stream URL.
			if (!isOnDemandOnly && SollavoDataStore.getInstance().getCurrentShow() != null && mShow.getStreamUrl().equals(SollavoDataStore.getInstance().getCurrentShow().getStreamUrl())) {
				playerType = MiniPlayerView.PlayerType.LIVEPLAYER;
			}
		}

		// The intent's continuousPlay extra goes only to the mini player; afterwards the local
		// value is recomputed from the show itself.
		boolean isContinuous = getIntent().getBooleanExtra("continuousPlay", false);

		mMiniPlayer.setPlayerType(playerType);
		mMiniPlayer.setContinuousPlay(isContinuous);
		mMiniPlayer.setSeekControlsVisibility();

		// Example: an endless live show sets isContinuous to true, so contact and share are hidden
		// even when the extra was false.
		if (mShow != null && (mShow.isEndless() && mShow.isLive())) {
			isContinuous = true;
		} else {
			isContinuous = false;
		}

		if ((playerType == MiniPlayerView.PlayerType.LIVEPLAYER) || isContinuous) {
			contactUs.setVisibility(View.GONE);
			shareBtn.setVisibility(View.GONE);
		} else {
			// The contact button stays visible only when the show has get-in-touch information.
			if (mShow == null || mShow.getGetInTouch() == null) {
				contactUs.setVisibility(View.GONE);
			}

			// In full-player-home mode share is hidden and no click listeners are attached, so a
			// visible contact button does nothing there.
			if (isFullPlayerAsHome) {
				shareBtn.setVisibility(View.GONE);
			} else {
				shareBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onPlayerShareTapped();
					}
				});
				contactUs.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onPlayerContactTapped();
					}
				});
			}
		}
	}

	/**
	 * With a show, this refreshes the hero and, for past shows when downloads are enabled, reads
	 * the download state and starts listening for download broadcasts; onPause stops that
	 * listening.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mShow == null) {
			Log.e(TAG, "onResume. Show is null. Closing activity.");
		} else {
			Logger.logE("ERROR: in OnCreate heroview success found " + (mHeroView != null));
			setupHeroView();
			if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false) && mShow.getTense() == DateHelper.Tense.PAST) {
				refreshDownloadState();
				observeDownloadNotifications();
			}

			mMiniPlayer.setPlayerStationName(SollavoDataStore.getInstance().getCurrentStationName());
		}
	}

	/**
	 * Clears the reminders listener and download receiver every time. When the screen is finishing
	 * and the service is neither playing nor buffering, it stops the service.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		RemindersManager.getInstance().setOnScheduleReadyListener(null);
		stopObservingDownloadNotifications();
		if (isFinishing() && (!PlaybackServiceHelper.isPlaying() & !PlaybackServiceHelper.isBuffering())) {
			Logger.logE("ERROR: ShowDetailsActivity will stop service");
			if (!isOnDemandOnly) {
				// The notification flag is one-shot: it changes the stop argument once and is then
				// reset.
				if (PreferenceSettings.getInstance().getOpenedFromNotification()) {
					PlaybackServiceHelper.stop(this, false);
					PreferenceSettings.getInstance().setOpenedFromNotification(false);
				} else {
					PlaybackServiceHelper.stop(this, true);
				}
			} else {
				PlaybackServiceHelper.stop(this, false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		closeExpandedPlayer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows are compared by reference, so the hero is rebuilt only for a different object. The
	 * current-show notification is taken only in full-player-home mode.
	 */
	@Override
	protected void notifiedModelFetched(String notificationName, Object model) {
		if (notificationName.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION) && model != null) {
			if (mShow != model) {
				mShow = (ShowModel) model;
				setupHeroView();
			}
		}

		if (notificationName.equals("CURRENT_SHOW_NOTIFICATION") && isFullPlayerAsHome && model != null) {
			if (mShow != model) {
				mShow = (ShowModel) model;
				setupHeroView();
			}
		}
	}

	@Override
	protected void notifiedModelFetchFailed(String notificationName, Throwable error) {
		if (notificationName.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)) {
			Logger.logE("Failed to get current show from data store");
		}
	}

	@Override
	protected void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * When not live, the hero shows mShow rather than the show passed in. When live, a song takes
	 * precedence over the show.
	 */
	@Override
	protected void refreshPage(ShowModel show, SongModel song, boolean isLive) {
		if (mShow != null) {
			if (!isLive) {
				mHeroView.setShow(mShow);
			} else {
				if (song != null) {
					mHeroView.setSong(song);
				} else if (show != null) {
					mHeroView.setShow(show);
				}
			}

		}
	}

	@Override
	protected void retryMainModelRequest() {
	}

	@Override
	protected void showErrorMessage(String message) {
	}

	@Override
	protected void hideErrorContainer() {
	}

	/**
	 * The hero and the action listener get the same show, so share and contact act on the show on
	 * screen.
	 */
	private void setupHeroView() {
		mHeroView.setShow(mShow);
		_actionListener.setShow(mShow);
	}

	/**
	 * The mini player shows LOADING first. The service is not asked to play when opened from a
	 * deep link, but the show is still recorded as played.
	 */
	private void play(ShowModel show) {
		updateMiniPlayerUI(PlaybackService.PlaybackState.LOADING);
		if (!isFromDeepLink) {
			PlaybackServiceHelper.play(this, show, getPageSourceValue());
		}
		PlaybackDataStore.getInstance().setPlayedShow(show);
		refreshMiniPlayer();
	}

	/**
	 * Progress is read only while downloading; any other status is reported with progress 0.
	 */
	private void refreshDownloadState() {
		if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
			ShowsDownloadManager downloadManager = ShowsDownloadManager.getInstance(this);
			int status = downloadManager.getStatus(mShow);
			float progress = 0;
			if (status == ShowsDownloadManager.STATUS_DOWNLOADING) {
				progress = downloadManager.getProgress(mShow);
			}
			setDownloadState(status, progress, null);
		}
	}

	private void setDownloadState(int state, float progress, String extraMessage) {
		if (!SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
		}
	}

	/**
	 * The receiver is built once and reused. Broadcasts without an ID, seen as Long.MIN_VALUE, or
	 * with this show's identifier update the state.
	 */
	private void observeDownloadNotifications() {
		if (_downloadManagerBroadcastReceiver == null) {
			_downloadManagerBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED.equals(intent.getAction())) {
						long id = intent.getLongExtra(ShowsDownloadManager.ID_KEY, Long.MIN_VALUE);
						if (id == Long.MIN_VALUE || id == ShowsDownloadManager.getInstance(ExpandedPlayerActivity.this).identifier(mShow)) {
							int status = intent.getIntExtra(ShowsDownloadManager.STATUS_KEY, ShowsDownloadManager.STATUS_NONE);
							float progress = intent.getFloatExtra(ShowsDownloadManager.PROGRESS_KEY, 0f);
							String errorMessage = intent.getStringExtra("MESSAGE_KEY");
							setDownloadState(status, progress, errorMessage);
						}
					}
				}
			};
		}
		IntentFilter downloadNotificationsFilter = new IntentFilter(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED);
		registerReceiver(_downloadManagerBroadcastReceiver, downloadNotificationsFilter);
	}

	/**
	 * The field is nulled after unregistering, so calling this twice is harmless and the next
	 * onResume builds a fresh receiver.
	 */
	private void stopObservingDownloadNotifications() {
		if (_downloadManagerBroadcastReceiver != null) {
			unregisterReceiver(_downloadManagerBroadcastReceiver);
			_downloadManagerBroadcastReceiver = null;
		}
	}

	/**
	 * Skipped when this show is already the played show and is playing; then only the reload flag
	 * is set. Past shows, or any show with the endless extra, are played or opened as a link.
	 * Ongoing shows start live playback, and other tenses start nothing.
	 */
	private void invokePlay() {
		if (!mShow.equals(PlaybackDataStore.getInstance().getPlayedShow()) || !PlaybackServiceHelper.isPlaying()) {
			DateHelper.Tense showTense = mShow.getTense();
			if (showTense == DateHelper.Tense.PAST || getIntent().getBooleanExtra(ENDLESS_KEY, false)) {
				boolean inWebView = SollavoDataStore.getInstance().getClientFeatures().isSCInWebView();
				boolean shouldCallChecker = checkForChecker();
				if (!inWebView) {
					if (shouldCallChecker) {
						// The check runs asynchronously: a valid stream plays, an invalid one
						// opens the show's law stream URL instead.
						LinkChecker linkChecker = new LinkChecker(mShow.getStreamUrl(), new LinkChecker.ResponseListener() {
							@Override
							public void valid() {
								play(mShow);
							}

							@Override
							public void invalid() {
								openSCLink(mShow.getLawStreamUrl());
							}
						});
						linkChecker.execute();
					} else {
						play(mShow);
					}
				} else {
					// In web-view mode a past show with a law stream URL is recorded as played and
					// opened as a link; otherwise it plays directly.
					if (showTense == DateHelper.Tense.PAST && !TextUtils.isEmpty(mShow.getLawStreamUrl())) {
						PlaybackDataStore.getInstance().setPlayedShow(mShow);
						openSCLink(mShow.getLawStreamUrl());
					} else {
						play(mShow);
					}
				}
			} else if (showTense == DateHelper.Tense.ONGOING) {
				PlaybackServiceHelper.playLive(this);
			}
		} else {
			PlaybackService.setShouldReload(true);
		}
	}

	/**
	 * True when the running service uses the native player wrapper. Otherwise, with ExoPlayer off,
	 * it is true unless the show is endless live on a non-HLS stream. Example: ExoPlayer off and
	 * an endless live HLS show gives true.
	 */
	private boolean checkForChecker() {
		boolean result = false;

		if (PlaybackService.getInstance() != null && PlaybackService.getInstance().getPlayerClass() == NativePlayerWrapper.class) {
			result = true;
		} else if (!SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer()) {
			if (!(mShow.isEndless() && mShow.isLive()) || mShow.getStreamUrlType() == StreamingConsts.StreamType.HLS) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onPlayerShareTapped() {
		_actionListener.onActionTapped(KissActionBar.ActionBarItemType.Share, null);
	}

	@Override
	public void onPlayerContactTapped() {
		_actionListener.onActionTapped(KissActionBar.ActionBarItemType.GetInTouch, null);
	}

	/**
	 * Clearing the listener makes each schedule callback one-shot.
	 */
	@Override
	public void onScheduleLoaded() {
		RemindersManager.getInstance().setOnScheduleReadyListener(null);
	}

	@Override
	public void onScheduleLoadFailed() {
		RemindersManager.getInstance().setOnScheduleReadyListener(null);
		Toast toast = Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.connection_error_message),
				Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * A null mini player also takes the YouTube branch, where play is ignored while no player
	 * exists.
	 */
	@Override
	public void onPlayTapped() {
		if (mMiniPlayer != null && mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER) {
			super.onPlayTapped();
		} else {
			if (mYouTubePlayer != null)
				mYouTubePlayer.play();

		}
	}

	/**
	 * The YouTube player has no stop here, so stop and pause both pause it.
	 */
	@Override
	public void onStopTapped() {
		if (mMiniPlayer != null && mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER) {
			super.onStopTapped();
		} else {
			if (mYouTubePlayer != null)
				mYouTubePlayer.pause();
		}
	}

	@Override
	public void onPauseTapped() {
		if (mMiniPlayer != null && mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER) {
			super.onPauseTapped();
		} else {
			if (mYouTubePlayer != null)
				mYouTubePlayer.pause();
		}
	}

	/**
	 * Reports only the YouTube player; it is false whenever the player is released.
	 */
	@Override
	public boolean isPlaying() {
		return mYouTubePlayer != null && mYouTubePlayer.isPlaying();
	}

	/**
	 * On the video path this seeks 30 seconds back through calculateSeekPosition, which clamps at
	 * 0.
	 */
	@Override
	public void onBackwardTapped30() {
		if (mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER) {
			super.onBackwardTapped30();
		} else {
			calculateSeekPosition(-30);
		}

	}

	@Override
	public void onForwardTapped30() {
		if (mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER) {
			super.onForwardTapped30();
		} else {
			calculateSeekPosition(30);
		}
	}

	/**
	 * On the video path, under 10 seconds in moves to the previous video in the list; later than
	 * that it restarts the current video and loads nothing.
	 */
	@Override
	public void onBackwardTapped() {
		if (mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER) {
			super.onBackwardTapped();
		} else {
			try {
				PostsModel videosList = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, getPageSourceValue(), false);
				PostModel currentItem = null;
				if (videosList != null) {
					ArrayList<PostModel> models = videosList.getPosts();
					int currentPosition = 0;
					if (mYouTubePlayer != null) {
						currentPosition = mYouTubePlayer.getCurrentTimeMillis();
					}
					if (currentPosition < 10000) {
						int curPos = -1;
						// Example: list [A,B,C] with mUrl=B at 4000 ms gives curPos 1 and loads A.
						// At A, curPos is 0, so A itself is reloaded. If mUrl is not found, the
						// loop leaves the last item, C, selected.
						for (int i = 0; i < models.size(); i++) {
							currentItem = models.get(i);
							if (currentItem.getClickURL().equals(mUrl)) {
								curPos = i;
								break;
							}
						}
						if (curPos - 1 >= 0) {
							currentItem = models.get(curPos - 1);
						}
					} else {
						if (mYouTubePlayer != null) {
							mYouTubePlayer.seekToMillis(0);
						}
					}

				}

				// Pausing before cueing stops the old video, and the mini player gets the new
				// title and summary.
				if (currentItem != null && mYouTubePlayer != null) {
					mUrl = currentItem.getClickURL();
					mYouTubePlayer.pause();
					loadYoutubeUrl(mUrl);
					mMiniPlayer.setPlayed(currentItem.getTitle(), currentItem.getSummary());

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Example: list [A,B,C] with mUrl=B loads C. At C there is no next item, so C is reloaded. If
	 * mUrl is not found, curPos -1 moves to A.
	 */
	@Override
	public void onForwardTapped() {
		if (mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER) {
			super.onForwardTapped();
		} else {
			try {
				PostsModel videosList = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, getPageSourceValue(), false);

				PostModel currentItem = null;
				if (videosList != null) {
					ArrayList<PostModel> models = videosList.getPosts();

					int curPos = -1;
					for (int i = 0; i < models.size(); i++) {
						currentItem = models.get(i);
						if (currentItem.getClickURL().equals(mUrl)) {
							curPos = i;
							break;
						}
					}
					if (curPos + 1 < models.size()) {
						currentItem = models.get(curPos + 1);
					}
				}

				if (currentItem != null && mYouTubePlayer != null) {
					mUrl = currentItem.getClickURL();
					mYouTubePlayer.pause();
					loadYoutubeUrl(mUrl);
					mMiniPlayer.setPlayed(currentItem.getTitle(), currentItem.getSummary());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Chromeless style leaves control to the mini player, which is joined to the player here. A
	 * restored player keeps its own video, so only a fresh one has a URL cued.
	 */
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
										YouTubePlayer youTubePlayer, boolean wasRestored) {
		try {
			mYouTubePlayer = youTubePlayer;
			mYouTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
			mMiniPlayer.joinToYouTube(mYouTubePlayer);
			mYouTubePlayer.setPlaybackEventListener(this);
			mYouTubePlayer.setPlayerStateChangeListener(this);
			if (mUrl == null || TextUtils.isEmpty(mUrl)) {
				mUrl = "https://www.youtube.com/watch?v=Wji-BZ0oCwg";
			}
			if (!wasRestored) {
				loadYoutubeUrl(mUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * A playlist URL cues the ID after the last "list="; anything else cues the text after the
	 * last "v=". Cueing loads without starting playback. Example: "…watch?v=abc" cues "abc",
	 * "…?list=PLx" cues playlist "PLx".
	 */
	private void loadYoutubeUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			mUrl = "https://www.youtube.com/watch?v=Wji-BZ0oCwg";
			url = mUrl;
		}
		//it is playlist
		if (mUrl.lastIndexOf("list=") != -1) {
			String playlistID = url.substring(url.lastIndexOf("list=") + 5);
			mYouTubePlayer.cuePlaylist(playlistID);
		} else {
			String videoID = url.substring(url.lastIndexOf("v=") + 2);
			mYouTubePlayer.cueVideo(videoID);
		}
	}

	/**
	 * The player is released and detached from the mini player, then this screen finishes and
	 * WebActivity opens the same URL and title.
	 */
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
										YouTubeInitializationResult youTubeInitializationResult) {
		Logger.logD("Error to init youtube player. ");
		if (mYouTubePlayer != null) {
			mYouTubePlayer.release();
		}
		mYouTubePlayer = null;
		if (mMiniPlayer != null) {
			mMiniPlayer.joinToYouTube(null);
		}

		String correctTitle = LocaleUtils.getInstance().getString(R.string.redirect_to_webview);
		Toast.makeText(this, correctTitle, Toast.LENGTH_SHORT).show();
		Intent webIntent = WebActivity.getWebActivityIntent(this, mUrl, getIntent().getStringExtra(TITLE_KEY), false, false, false);
		finish();
		startActivity(webIntent, null, true, false, false);

	}

	/**
	 * Locks portrait unless landscape is allowed, shows the title and summary, and replaces the
	 * container's fragment. commitAllowingStateLoss avoids an exception if state was already
	 * saved; init then leads to onInitializationSuccess or onInitializationFailure.
	 */
	private void manageIntent() {
		boolean allowsLandscape = getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false);
		if (!allowsLandscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}


		String pageTitle = getIntent().getStringExtra(TITLE_KEY);
		setToolbarTitle(pageTitle);
		String pageSummary = getIntent().getStringExtra(SUMMARY_KEY);
		mMiniPlayer.setPlayed(pageTitle, pageSummary);

		mUrl = getIntent().getStringExtra(URL_KEY);
		Logger.logE(String.format("Web activity url [%s]", mUrl));
		Log.d("ExpandedPlayerActivity", "url: " + mUrl);

		PlayerYouTubeFrag playerFrag = PlayerYouTubeFrag.newInstance(mUrl);
		getSupportFragmentManager().beginTransaction().replace(R.id.youtube_container, playerFrag).commitAllowingStateLoss();
		playerFrag.init(this);
	}

	/**
	 * Example: at 20000 ms, -30 gives -10000, clamped to 0. At 590000 ms of a 600000 ms video, +30
	 * gives 620000, clamped to 600000.
	 */
	@Override
	protected void calculateSeekPosition(int seconds) {
		if (mMiniPlayer != null && mMiniPlayer.getPlayerType() != MiniPlayerView.PlayerType.VIDEOPLAYER) {
			super.calculateSeekPosition(seconds);
		} else {
			if (mYouTubePlayer != null) {
				int existingPosition = mYouTubePlayer.getCurrentTimeMillis();
				int newPosition = existingPosition + seconds * 1000;
				if (newPosition < 0) {
					newPosition = 0;
				} else {
					if (newPosition > mYouTubePlayer.getDurationMillis()) {
						newPosition = mYouTubePlayer.getDurationMillis();
					}
				}
				mYouTubePlayer.seekToMillis(newPosition);
			}
		}
	}

	/**
	 * Title and summary are added only when non-null; a missing title later reaches the toolbar
	 * and WebActivity as null.
	 */
	public static Intent getVideoIntent(Activity context, String url, String title,
										String summary, boolean allowsLandscape, boolean showMenuButton, boolean enableBanners) {
		Intent intent = new Intent(context, ExpandedPlayerActivity.class);
		intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape);
		intent.putExtra(URL_KEY, url);
		intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton);

		if (title != null) {
			intent.putExtra(TITLE_KEY, title);
		}
		if (summary != null) {
			intent.putExtra(SUMMARY_KEY, summary);
		}

		intent.putExtra("KissBaseActivity.Enable_Banners_Key", enableBanners);

		return intent;
	}

	/**
	 * Maps YouTube events to mini-player states; paused and stopped both show INITIAL.
	 */
	@Override
	public void onPlaying() {
		mMiniPlayer.setPlaybackState(PlaybackService.PlaybackState.PLAYING);
	}

	@Override
	public void onPaused() {
		mMiniPlayer.setPlaybackState(PlaybackService.PlaybackState.INITIAL);
	}

	@Override
	public void onStopped() {
		mMiniPlayer.setPlaybackState(PlaybackService.PlaybackState.INITIAL);
	}

	@Override
	public void onBuffering(boolean b) {
	}

	@Override
	public void onSeekTo(int i) {
	}

	@Override
	public void onLoading() {
	}

	@Override
	public void onLoaded(String s) {
	}

	@Override
	public void onAdStarted() {
	}

	@Override
	public void onVideoStarted() {
	}

	@Override
	public void onVideoEnded() {
	}

	/**
	 * Only NOT_PLAYABLE is handled, in the same way as an initialization failure; other errors are
	 * ignored.
	 */
	@Override
	public void onError(YouTubePlayer.ErrorReason errorReason) {
		if (errorReason == YouTubePlayer.ErrorReason.NOT_PLAYABLE) {
			String correctTitle = LocaleUtils.getInstance().getString(R.string.redirect_to_webview);
			if (mYouTubePlayer != null) {
				mYouTubePlayer.release();
			}
			mYouTubePlayer = null;
			if (mMiniPlayer != null) {
				mMiniPlayer.joinToYouTube(null);
			}
			Toast.makeText(this, correctTitle, Toast.LENGTH_SHORT).show();
			Intent webIntent = WebActivity.getWebActivityIntent(this, mUrl, getIntent().getStringExtra(TITLE_KEY), false, false, false);
			finish();
			startActivity(webIntent, null, true, false, false);
		}
	}


}
