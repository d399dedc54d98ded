package com.sollavo.core.clients;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's data: the stations it ships with, and the models the backend serves. A getter
 * returns the cached model (null before the first answer) and starts a fetch; the answer is
 * cached and given on the main thread to the listeners of the getter's notification name.
 */
public class SollavoDataStore extends DataStore {
    public static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";
    public static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    public static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";
    public static final String HOME_FEED_NOTIFICATION = "HOME_FEED_NOTIFICATION";
    public static final String POSTS_NOTIFICATION = "POSTS_NOTIFICATION";
    public static final String SHOWS_NOTIFICATION = "SHOWS_NOTIFICATION";

    private static SollavoDataStore sInstance;

    private final StationInfo[] mStations;
    /**
     * Index into mStations. It starts at 0, the file's first station, and only setCurrentStation
     * moves it.
     */
    private int mCurrentStationIndex;
    /** Answers by request path. */
    private final Map<String, Model> mModels = new HashMap<>();
    /** Paths whose listeners are being told. */
    private final Set<String> mNotifying = new HashSet<>();

    /**
     * The station file is read at once, so a bad file fails the first getInstance.
     */
    private SollavoDataStore(Context context) {
        mStations = readStations(context);
    }

    public static synchronized SollavoDataStore getInstance() {
        if (sInstance == null) {
            sInstance = new SollavoDataStore(SollavoApplication.getAppContext());
        }
        return sInstance;
    }

    public ClientFeaturesModel getClientFeatures() {
        return getClientFeatures(false);
    }

    /**
     * Fetched while none is cached, or again when forceReload.
     */
    public ClientFeaturesModel getClientFeatures(boolean forceReload) {
        return (ClientFeaturesModel) get(CLIENT_FEATURES_NOTIFICATION, "client_features", ClientFeaturesModel.class, forceReload);
    }

    /**
     * The current station's show on air; fetched again on every call.
     */
    public ShowModel getCurrentShow() {
        // The path holds the station id, so each station is cached apart. Right after a station
        // change this returns null until the new station's answer arrives.
        return (ShowModel) get(CURRENT_SHOW_NOTIFICATION, stationPath("current_show"), ShowModel.class, true);
    }

    /**
     * The current station's songs; fetched again on every call.
     */
    public PlayingSongsModel getPlayingSongs() {
        return (PlayingSongsModel) get(PLAYING_SONGS_NOTIFICATION, stationPath("playing_songs"), PlayingSongsModel.class, true);
    }

    /**
     * The current station's home feed; fetched again on every call.
     */
    public FeedModel getHomeFeed() {
        return (FeedModel) get(HOME_FEED_NOTIFICATION, stationPath("home_feed"), FeedModel.class, true);
    }

    /**
     * The posts of a type for a page source (null for the station's own); fetched while none
     * is cached, or again when forceReload.
     */
    public PostsModel getPosts(PostsModel.Type type, String source, boolean forceReload) {
        // For example, VIDEOS with source "news" gives "posts?type=videos&source=news"; every type
        // and source is cached under its own path.
        return (PostsModel) get(POSTS_NOTIFICATION, "posts?type=" + type.key + sourceParameter("&", source), PostsModel.class, forceReload);
    }

    /**
     * The listen-again shows of a page source (null for the station's own); fetched while none
     * is cached, or again when forceReload.
     */
    public ShowsModel getShows(boolean forceReload, String source) {
        // A null source gives "shows"; source "a b" gives "shows?source=a%20b".
        return (ShowsModel) get(SHOWS_NOTIFICATION, "shows" + sourceParameter("?", source), ShowsModel.class, forceReload);
    }

    public StationInfo[] getStationsInfo() {
        return mStations;
    }

    public StationInfo getCurrentStationInfo() {
        // Throws when the station file lists no station.
        return mStations[mCurrentStationIndex];
    }

    public String getCurrentStationId() {
        return getCurrentStationInfo().getId();
    }

    public String getCurrentStationName() {
        return getCurrentStationInfo().getName();
    }

    public int getCurrentStationIndex() {
        return mCurrentStationIndex;
    }

    /**
     * Station getters follow the station with this id; an unknown id changes nothing.
     */
    public void setCurrentStation(String stationId) {
        // Ids are matched exactly and in file order, so the first duplicate wins. Cached models
        // stay, each under its own station's path.
        for (int i = 0; i < mStations.length; i++) {
            if (mStations[i].getId().equals(stationId)) {
                mCurrentStationIndex = i;
                return;
            }
        }
    }

    public void registerListeners(ModelsListener listener, String... notificationNames) {
        for (String notificationName : notificationNames) {
            registerListener(listener, notificationName);
        }
    }

    public void unregisterListeners(ModelsListener listener, String... notificationNames) {
        for (String notificationName : notificationNames) {
            unregisterListener(listener, notificationName);
        }
    }

    /**
     * Returns the cached model at once even when a fetch starts; the new one reaches callers only
     * through the listeners. Keys are full paths, so each station, type and source is cached
     * apart.
     */
    private synchronized Model get(String notificationName, String path, Class<? extends Model> modelClass, boolean reload) {
        Model model = mModels.get(path);
        // A getter called by a listener being told of this path does not fetch it again.
        if ((model == null || reload) && !mNotifying.contains(path)) {
            fetch(notificationName, path, modelClass);
        }
        return model;
    }

    private void fetch(final String notificationName, final String path, Class<? extends Model> modelClass) {
        ModelRequest request = new ModelRequest(path, modelClass);
        request.setHandler(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                // The model is cached before listeners run, so a getter they call returns it. The
                // mark stops that getter from fetching again, which would notify again and could
                // loop.
                synchronized (SollavoDataStore.this) {
                    mModels.put(path, model);
                    mNotifying.add(path);
                }
                try {
                    notifyModelFetched(notificationName, model);
                } finally {
                    // In a finally block, so the mark is cleared even when a listener throws, and
                    // later getters can fetch this path again.
                    notified(path);
                }
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                // A failure keeps the last cached model; only the mark is set while listeners are
                // told.
                synchronized (SollavoDataStore.this) {
                    mNotifying.add(path);
                }
                try {
                    notifyModelFetchFailed(notificationName, error);
                } finally {
                    notified(path);
                }
            }
        });
        request.send();
    }

    private synchronized void notified(String path) {
        mNotifying.remove(path);
    }

    private String stationPath(String model) {
        // For example, id "rock fm" and "current_show" give "stations/rock%20fm/current_show".
        return "stations/" + Uri.encode(getCurrentStationId()) + "/" + model;
    }

    private static String sourceParameter(String separator, String source) {
        // Empty for a null source, so no parameter is added to the path.
        return source != null ? separator + "source=" + Uri.encode(source) : "";
    }

    /**
     * The stations of res/raw/stations.json: an array of {id, name, strapline, logo}, logo
     * naming a drawable.
     */
    private static StationInfo[] readStations(Context context) {
        Resources resources = context.getResources();
        try {
            InputStream in = resources.openRawResource(R.raw.stations);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The file is decoded as UTF-8, so station names may hold any characters.
            JSONArray array = new JSONArray(out.toString("UTF-8"));
            StationInfo[] stations = new StationInfo[array.length()];
            for (int i = 0; i < stations.length; i++) {
                JSONObject station = array.getJSONObject(i);
                // A missing or unknown logo name gives 0, which names no resource.
                int logo = resources.getIdentifier(station.optString("logo"), "drawable", context.getPackageName());
                stations[i] = new StationInfo(station, logo);
            }
            return stations;
        } catch (IOException | JSONException e) {
            // Unchecked, so a bad station file fails the first getInstance rather than leaving the
            // app with no stations.
            throw new IllegalStateException("res/raw/stations.json can't be read", e);
        }
    }
}
