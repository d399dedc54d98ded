/*
 * Holds one song read from a JSON document, with its title, artist and image URL. Any of the three
 * is null when its key is missing, and the song's identity is built from title and artist alone.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SongModel extends Model {
    private static final String TITLE_KEY = "title";
    private static final String ARTIST_KEY = "artist";
    private static final String IMAGE_URL_KEY = "imageUrl";

    private String title;
    private String artist;
    private String imageUrl;

    public SongModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // optString with a null fallback gives null for an absent key. The value then passes
        // through nullifyIfNull.
        title = nullifyIfNull(jsonObject.optString(TITLE_KEY, null));
        artist = nullifyIfNull(jsonObject.optString(ARTIST_KEY, null));
        imageUrl = nullifyIfNull(jsonObject.optString(IMAGE_URL_KEY, null));
    }

    /**
     * The same title by the same artist is the same song.
     */
    @Override
    protected String generateIdentifier() {
        // A missing part is joined as "null": title "Intro" with no artist gives "Intro|null". The
        // image URL plays no part, so the same song with another cover has the same identifier.
        return title + "|" + artist;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
