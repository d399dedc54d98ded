/*
 * Reads a post's text fields, its image size and an optional nested song and show from its JSON at
 * construction, turning empty or "null" strings into null through nullifyIfNull. Its identifier is
 * the post id, so two posts with the same id are equal whatever else differs. A post without an id
 * is compared by its whole JSON text.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of a posts list: a video, or a podcast with its show.
 */
public class PostModel extends Model {
    private static final String ID_KEY = "id";
    private static final String TITLE_KEY = "title";
    private static final String SUBTITLE_KEY = "subtitle";
    private static final String SUMMARY_KEY = "summary";
    private static final String CLICK_URL_KEY = "clickUrl";
    private static final String IMAGE_URL_KEY = "imageUrl";
    private static final String IMAGE_WIDTH_KEY = "imageWidth";
    private static final String IMAGE_HEIGHT_KEY = "imageHeight";
    private static final String SONG_KEY = "song";
    private static final String SHOW_KEY = "show";

    private String id;
    private String title;
    private String subtitle;
    private String summary;
    private String clickUrl;
    private String imageUrl;
    private double imageWidth;
    private double imageHeight;
    private SongModel song;
    private ShowModel show;

    public PostModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        id = nullifyIfNull(jsonObject.optString(ID_KEY, null));
        title = nullifyIfNull(jsonObject.optString(TITLE_KEY, null));
        subtitle = nullifyIfNull(jsonObject.optString(SUBTITLE_KEY, null));
        summary = nullifyIfNull(jsonObject.optString(SUMMARY_KEY, null));
        clickUrl = nullifyIfNull(jsonObject.optString(CLICK_URL_KEY, null));
        imageUrl = nullifyIfNull(jsonObject.optString(IMAGE_URL_KEY, null));
        // A missing size reads as 0, which getImageRatio treats as unknown.
        imageWidth = jsonObject.optDouble(IMAGE_WIDTH_KEY, 0);
        imageHeight = jsonObject.optDouble(IMAGE_HEIGHT_KEY, 0);
        // optJSONObject gives null when the key is absent or holds something other than an object,
        // so song and show stay null instead of failing the parse.
        JSONObject songObject = jsonObject.optJSONObject(SONG_KEY);
        song = songObject != null ? new SongModel(songObject) : null;
        JSONObject showObject = jsonObject.optJSONObject(SHOW_KEY);
        show = showObject != null ? new ShowModel(showObject) : null;
    }

    @Override
    protected String generateIdentifier() {
        // This is the already nullified id, so an empty id or "null" counts as no id.
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public String getClickURL() {
        return clickUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Width over height; defValue when either size is missing.
     */
    public double getImageRatio(double defValue) {
        // Example: 1280 by 720 gives about 1.78, while a width of 1280 with no height gives
        // defValue.
        if (imageWidth == 0 || imageHeight == 0) {
            return defValue;
        }
        return imageWidth / imageHeight;
    }

    public SongModel getSong() {
        return song;
    }

    public ShowModel getShow() {
        return show;
    }
}
