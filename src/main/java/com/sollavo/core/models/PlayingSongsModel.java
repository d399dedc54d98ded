package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The songs the station plays, the current one first.
 */
public class PlayingSongsModel extends Model {
    private static final String SONGS_KEY = "songs";
    private static final String IS_LIVE_KEY = "isLive";

    private SongModel currentSong;
    private boolean isLive;

    public PlayingSongsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        JSONArray songs = jsonObject.optJSONArray(SONGS_KEY);
        // Only the first song is kept; an empty or missing list gives null.
        currentSong = songs != null && songs.length() > 0 ? new SongModel(songs.getJSONObject(0)) : null;
        // A missing flag means not live.
        isLive = jsonObject.optBoolean(IS_LIVE_KEY, false);
    }

    @Override
    protected String generateIdentifier() {
        // No identifier, so two answers are equal only when their whole JSON text is.
        return null;
    }

    /**
     * Null when nothing is playing.
     */
    public SongModel getCurrentSong() {
        return currentSong;
    }

    /**
     * True when the current song is on air now, not one the station played earlier.
     */
    public boolean getIsLive() {
        return isLive;
    }
}
