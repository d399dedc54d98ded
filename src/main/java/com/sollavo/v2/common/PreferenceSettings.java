/*
 * Reads and writes the app's settings in the default SharedPreferences of the application context:
 * two flags, the last played on-demand show as one JSON string, and a playback position per stream
 * URL. The singleton holds no state of its own; each call fetches the preferences again, and each
 * write uses apply, so it is stored in the background while later reads in the process already see
 * the new value.
 */
package com.sollavo.v2.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings, kept in the default SharedPreferences.
 */
public class PreferenceSettings {
    private static final String SWITCH_BY_SHOWS_KEY = "switch_by_shows";
    private static final String OPENED_FROM_NOTIFICATION_KEY = "opened_from_notification";
    private static final String LAST_PLAYED_SHOW_KEY = "last_played_show";
    private static final String SHOW_POSITION_KEY_PREFIX = "show_position_";

    private static final String POSITION_KEY = "position";
    private static final String SHOW_KEY = "show";
    private static final String DATE_KEY = "date";
    private static final String FINISHED_KEY = "finished";

    private static PreferenceSettings sInstance;

    private PreferenceSettings() {
    }

    /**
     * synchronized so two threads calling at once can't each build an instance.
     */
    public static synchronized PreferenceSettings getInstance() {
        if (sInstance == null) {
            sInstance = new PreferenceSettings();
        }
        return sInstance;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(SollavoApplication.getAppContext());
    }

    /**
     * True when the next on-demand show comes from the listen-again shows, not the podcasts.
     */
    public void setSwitchByShows(boolean switchByShows) {
        preferences().edit().putBoolean(SWITCH_BY_SHOWS_KEY, switchByShows).apply();
    }

    public boolean getSwitchByShows() {
        return preferences().getBoolean(SWITCH_BY_SHOWS_KEY, false);
    }

    public boolean getOpenedFromNotification() {
        return preferences().getBoolean(OPENED_FROM_NOTIFICATION_KEY, false);
    }

    public void setOpenedFromNotification(boolean opened) {
        preferences().edit().putBoolean(OPENED_FROM_NOTIFICATION_KEY, opened).apply();
    }

    /**
     * The last played on-demand show, or null when none was saved.
     */
    public PodcastOnlyModel getLastPlayedShow() {
        // A missing key gives null; a stored value that fails to parse, or lacks any of the four
        // keys, also ends as null through the catch below.
        String saved = preferences().getString(LAST_PLAYED_SHOW_KEY, null);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            // The show field holds JSON text inside a string, so it is parsed a second time on its
            // own.
            ShowModel show = new ShowModel(new JSONObject(json.getString(SHOW_KEY)));
            return new PodcastOnlyModel(json.getInt(POSITION_KEY), show, json.getLong(DATE_KEY),
                    json.getBoolean(FINISHED_KEY));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void saveShow(PodcastOnlyModel model) {
        try {
            JSONObject json = new JSONObject();
            json.put(POSITION_KEY, model.getPlayedPosition());
            // The show goes in as the string from its toString, which getLastPlayedShow later
            // parses as a JSON object.
            json.put(SHOW_KEY, model.getPlayedShow().toString());
            json.put(DATE_KEY, model.getPlayedDate());
            json.put(FINISHED_KEY, model.isPlayFinished());
            // Only one last show is kept; each save replaces the previous one.
            preferences().edit().putString(LAST_PLAYED_SHOW_KEY, json.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The saved position in ms of the stream, 0 when none was saved.
     */
    public int getShowPosition(String streamUrl) {
        return preferences().getInt(SHOW_POSITION_KEY_PREFIX + streamUrl, 0);
    }

    public void saveShowPosition(String streamUrl, int position) {
        preferences().edit().putInt(SHOW_POSITION_KEY_PREFIX + streamUrl, position).apply();
    }

    /**
     * With the key gone, getShowPosition falls back to 0 for that stream.
     */
    public void removeShowPosition(String streamUrl) {
        preferences().edit().remove(SHOW_POSITION_KEY_PREFIX + streamUrl).apply();
    }
}
