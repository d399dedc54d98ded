/*
 * Drives the home screen against the test backend and checks what its feed list shows and what
 * each tap starts. The helpers lay the RecyclerView out at a fixed size so that view holders
 * exist. They build models from single-quoted JSON, and they wait on OkHttp's dispatcher and the
 * main looper before a test asserts. serve writes a model straight into the data store's cache and
 * fires its fetch notification, so a test can swap in a new document without a network round trip.
 * It settles first so that no request still in flight delivers after the injected model. Every
 * test starts the screen with launch, which waits for the item count the test expects.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.AppTest;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.v2.view.MessageDialog;

import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Extends AppTest for waitFor and for the shared backend server, which one test stops and
 * restarts.
 */
public class HomeActivityTest extends AppTest {

    static RecyclerView feedOf(HomeActivity home) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.home_recycler_view);
        // Nothing draws in a unit test, so measuring and laying out at 1080x1920 is what makes the
        // list bind holders for the visible positions. Without it,
        // findViewHolderForAdapterPosition returns null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static View item(HomeActivity home, int position) {
        // Only positions that fit in the laid-out 1920-pixel height have a holder. A position
        // beyond that gives null, and this line then throws a NullPointerException.
        return feedOf(home).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A model from JSON written with single quotes. */
    static <T extends Model> T model(Class<T> type, String json) {
        try {
            // Every single quote becomes a double quote, so {'numOfColumns':2} parses as
            // {"numOfColumns":2}. As a result, the JSON text cannot hold an apostrophe. Each model
            // type needs a public constructor that takes a JSONObject.
            return type.getConstructor(JSONObject.class).newInstance(new JSONObject(json.replace('\'', '"')));
        } catch (ReflectiveOperationException | org.json.JSONException e) {
            // Reflection and parse failures become an AssertionError, so the calling test fails
            // without declaring checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Waits until the app's requests are answered and delivered. */
    public static void settle() {
        waitFor("the app's requests answered", () -> {
            // The private static client is read by reflection. A null client means no request has
            // been made yet, which counts as settled.
            OkHttpClient client = ReflectionHelpers.getStaticField(ModelRequest.class, "sClient");
            // Both checks are needed, because a call the dispatcher no longer counts may still
            // have its delivery queued on the main looper.
            return (client == null || client.dispatcher().runningCallsCount() == 0) && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** Answers as the data store does when the backend sends another document: caches it, tells the listeners. */
    static void serve(String notification, String path, Model model) {
        settle();
        SollavoDataStore store = SollavoDataStore.getInstance();
        // Puts the model into the store's private cache under its path, so later reads of that
        // path return it, as they would after a real fetch.
        ReflectionHelpers.<Map<String, Model>>getField(store, "mModels").put(path, model);
        // Fires the notification a fetch would fire. The name must match the one the screen's
        // listeners react to, or the cache changes while the views stay as they were.
        ReflectionHelpers.callInstanceMethod(DataStore.class, store, "notifyModelFetched",
                ClassParameter.from(String.class, notification), ClassParameter.from(Object.class, model));
        // Runs the main looper so that updates the listeners posted reach the views before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static HomeActivity launch(Class<? extends HomeActivity> screen, int items) {
        // setup() takes the activity through create, start, resume and visible, which starts its
        // requests.
        HomeActivity home = Robolectric.buildActivity(screen).setup().get();
        // Waits for the exact count the caller gives (5 for radio1's feed, 2 for radio2's), so a
        // partly filled list does not pass.
        waitFor("feed and show arrive", () -> feedOf(home).getAdapter().getItemCount() == items);
        // Settling after the count matches lets any remaining request finish, so it cannot
        // overwrite a model a test serves next.
        settle();
        return home;
    }

    @Test
    public void launcherShowsShowHeroAndMarginedTiles() {
        // Position 0 is the show hero. Positions 1 to 4 are tiles: a video tile at 1, a web tile
        // at 3 and a social tile at 4.
        HomeActivity home = launch(HomeActivity.class, 5);
        assertEquals("The Morning Show", text(item(home, 0), R.id.hero_title));
        assertEquals(View.VISIBLE, item(home, 0).findViewById(R.id.newHeroLikeBarContainer).getVisibility());
        // three columns with margins: the type's title, the subtitle, the icon on the left, the image
        View video = item(home, 1);
        assertEquals("Video", text(video, R.id.home_tile_title));
        assertEquals("Live from studio one", text(video, R.id.home_tile_subtitle));
        Drawable[] icons = ((TextView) video.findViewById(R.id.home_tile_title)).getCompoundDrawables();
        // getCompoundDrawables returns the left, top, right and bottom drawables in that order, so
        // index 0 is the left icon and index 2 the right one.
        assertEquals(R.drawable.ic_tile_video, shadowOf(icons[0]).getCreatedFromResId());
        assertNull(icons[2]);
        assertEquals(View.VISIBLE, video.findViewById(R.id.home_tile_image).getVisibility());
        assertEquals("A new studio opens", text(item(home, 3), R.id.home_tile_title));
        View social = item(home, 4);
        // The first argument is the failure message, so a mismatch prints the actual title. The
        // title is matched against a pattern rather than compared for equality.
        assertTrue(text(social, R.id.home_tile_title), text(social, R.id.home_tile_title).matches("Twitter .*2024.*"));
        assertEquals("Tonight at eight: the best of the eighties", text(social, R.id.home_tile_subtitle));
        // A social tile hides its image with GONE, so it takes no space.
        assertEquals(View.GONE, social.findViewById(R.id.home_tile_image).getVisibility());

        // A new current show reaches the hero through the notification alone, with no relaunch.
        serve("CURRENT_SHOW_NOTIFICATION", "stations/radio1/current_show", model(ShowModel.class,
                "{'id':'news','name':'The News','imageUrl':'http://localhost:8737/images/news.png','streamUrl':'http://localhost:8737/audio/live-news.mp3','isLive':true}"));
        assertEquals("The News", text(item(home, 0), R.id.hero_title));
    }

    @Test
    public void songHeroAndTheOtherTileLayoutRightToLeft() {
        // The default locale is saved so that the finally block can restore it. Otherwise a
        // right-to-left locale would carry into later tests in the same JVM.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("iw"));
        try {
            HomeActivity home = launch(HomeActivity.class, 5);
            // Client features are served before the feed, so the feed below is bound with two
            // columns.
            serve("CLIENT_FEATURES_NOTIFICATION", "client_features", model(ClientFeaturesModel.class, "{'numOfColumns':2}"));
            // A SONG hero shows the playing song's title and subtitle instead of the show. The new
            // feed holds a single tile, at position 1.
            serve("HOME_FEED_NOTIFICATION", "stations/radio1/home_feed", model(FeedModel.class, "{'heroType':'SONG','tiles':["
                    + "{'id':'a','item':{'type':'video','title':'Clip','imageUrl':'http://localhost:8737/images/a.png'}}]}"));
            assertEquals("Blue Morning", text(item(home, 0), R.id.hero_title));
            assertEquals("The Examples", text(item(home, 0), R.id.hero_subtitle));
            // the other layout: no tile title, the title as subtitle, the icon on the right; no sizes, no image
            View tile = item(home, 1);
            assertEquals("", text(tile, R.id.home_tile_title));
            assertEquals("Clip", text(tile, R.id.home_tile_subtitle));
            Drawable[] icons = ((TextView) tile.findViewById(R.id.home_tile_title)).getCompoundDrawables();
            assertNull(icons[0]);
            assertEquals(R.drawable.ic_tile_video, shadowOf(icons[2]).getCreatedFromResId());
            assertEquals(View.GONE, tile.findViewById(R.id.home_tile_image).getVisibility());
            // no song on air: the show
            serve("PLAYING_SONGS_NOTIFICATION", "stations/radio1/playing_songs", model(PlayingSongsModel.class, "{'isLive':true,'songs':[]}"));
            assertEquals("The Morning Show", text(item(home, 0), R.id.hero_title));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void imageHeroWithoutLikeControlOnTheTabbedHome() {
        // The station is chosen before launch, so the screen loads radio2's feed, which has two
        // items and an image hero.
        SollavoDataStore.getInstance().setCurrentStation("radio2");
        HomeActivity home = launch(TabsBaseActivity.class, 2);
        View hero = item(home, 0);
        // INVISIBLE rather than GONE: the like bar is hidden but keeps its space.
        assertEquals(View.INVISIBLE, hero.findViewById(R.id.newHeroLikeBarContainer).getVisibility());
        assertEquals("", text(hero, R.id.hero_title));
        // Nothing is drawn in the test, so the hero's private mImageUrl shows which image it was
        // given.
        assertEquals("http://localhost:8737/images/hero-radio2.png", ReflectionHelpers.getField(hero, "mImageUrl"));
        hero.performClick();
        // An image hero has no click target, so tapping it starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void heroAndTilesOpenByType() throws Exception {
        HomeActivity home = launch(HomeActivity.class, 5);
        // The show hero opens the expanded player with the show parcelled in and AUTOPLAY set to
        // true.
        item(home, 0).performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(ExpandedPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("The Morning Show", player.<ShowModel>getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY).getName());
        assertTrue(player.getBooleanExtra(ExpandedPlayerActivity.AUTOPLAY, false));

        // Tiles are routed by item type. Video and show tiles open the expanded player with a URL
        // or a show model, and web tiles open WebActivity.
        item(home, 1).performClick();
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(ExpandedPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=stubvid0001", video.getStringExtra(ExpandedPlayerActivity.URL_KEY));
        item(home, 2).performClick();
        Intent show = shadowOf(home).getNextStartedActivity();
        assertEquals("weekly-review-12", show.<ShowModel>getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY).getShowID());
        item(home, 3).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:8737/pages/new-studio.html", web.getStringExtra(WebActivity.URL_KEY));

        // Registers an installed app with a launcher activity so the first launchapp tile can
        // resolve it. The second tile names a package that is not registered, and is expected to
        // fall back to its clickUrl in WebActivity.
        ComponentName app = new ComponentName("com.example.player", "com.example.player.Main");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(app, launcher);
        serve("HOME_FEED_NOTIFICATION", "stations/radio1/home_feed", model(FeedModel.class, "{'heroType':'SHOW','tiles':["
                + "{'id':'a','item':{'type':'launchapp','packageName':'com.example.player'}},"
                + "{'id':'b','item':{'type':'launchapp','packageName':'com.example.absent','clickUrl':'http://localhost:8737/pages/social.html'}}]}"));
        item(home, 1).performClick();
        // The started intent targets exactly the registered launcher component.
        assertEquals(app, shadowOf(home).getNextStartedActivity().getComponent());
        item(home, 2).performClick();
        assertEquals("http://localhost:8737/pages/social.html", shadowOf(home).getNextStartedActivity().getStringExtra(WebActivity.URL_KEY));
    }

    /**
     * Waits for the error_dialog fragment to be showing and to be a different instance from
     * previous. After a retry this returns the new dialog, not the one just cancelled. A null
     * previous accepts the first dialog.
     */
    static MessageDialog dialogOf(HomeActivity home, MessageDialog previous) {
        waitFor("the error dialog", () -> {
            MessageDialog dialog = (MessageDialog) home.getSupportFragmentManager().findFragmentByTag("error_dialog");
            return dialog != null && dialog != previous && dialog.getDialog() != null && dialog.getDialog().isShowing();
        });
        // The lookup is repeated because the waiting lambda cannot hand its result out.
        return (MessageDialog) home.getSupportFragmentManager().findFragmentByTag("error_dialog");
    }

    @Test
    public void serverDownShowsErrorDialogThatRetries() throws Exception {
        // Stopping the shared server makes every request fail. The up flag records whether the
        // test restarted it, so the finally block restarts it only if needed and leaves it running
        // for later tests.
        server.stop();
        boolean up = false;
        try {
            // The activity is built directly rather than with launch, which would wait for a feed
            // that never arrives.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            MessageDialog dialog = dialogOf(home, null);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_error_message),
                    ((TextView) dialog.getDialog().findViewById(R.id.message_dialog_message)).getText().toString());
            // cancelling retries, which fails again while the server is down
            dialog.getDialog().cancel();
            MessageDialog again = dialogOf(home, dialog);
            server.start();
            up = true;
            // The positive button retries, and this time the server is up.
            again.getDialog().findViewById(R.id.message_dialog_positive).performClick();
            waitFor("feed and show after the retry", () -> feedOf(home).getAdapter().getItemCount() == 5);
            // A span count of 3 shows that the client features were fetched again too, not only
            // the feed and the show.
            waitFor("the client features' columns", () -> ((GridLayoutManager) feedOf(home).getLayoutManager()).getSpanCount() == 3);
            // The dialog fragment is gone once the retry succeeds.
            assertNull(home.getSupportFragmentManager().findFragmentByTag("error_dialog"));
        } finally {
            if (!up) {
                server.start();
            }
        }
    }
}
