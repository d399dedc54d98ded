package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the server switches on and off in the app.
 */
public class ClientFeaturesModel extends Model {
    /**
     * Each getter reads its key from the JSON on every call, so a missing key gives the default
     * written in that getter.
     */
    private static final String PAGES_KEY = "pages";
    private static final String USE_EXO_PLAYER_KEY = "useExoPlayer";
    private static final String DOWNLOADS_ENABLED_KEY = "downloadsEnabled";
    private static final String SC_IN_WEB_VIEW_KEY = "scInWebView";
    private static final String NUM_OF_COLUMNS_KEY = "numOfColumns";
    private static final String USE_TILE_MARGIN_KEY = "useTileMargin";
    private static final String PUSH_ENABLED_KEY = "pushEnabled";
    private static final String STATION_LOGO_URL_KEY = "stationLogoUrl";
    private static final String TABBED_KEY = "tabbed";
    private static final String NOTIFICATION_FULL_KEY = "notificationFull";
    private static final String ON_DEMAND_ONLY_KEY = "onDemandOnly";

    private PagesModel pagesModel;

    public ClientFeaturesModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        JSONArray pages = jsonObject.optJSONArray(PAGES_KEY);
        // Null when the server sends no pages array, so callers must check for it.
        pagesModel = pages != null ? new PagesModel(pages) : null;
    }

    @Override
    protected String generateIdentifier() {
        // No identifier, so two feature sets are equal only when their whole JSON text is.
        return null;
    }

    public PagesModel getPagesModel() {
        return pagesModel;
    }

    public boolean getShouldUseExoPlayer() {
        return getJSONObject().optBoolean(USE_EXO_PLAYER_KEY, false);
    }

    /**
     * The caller picks the default used when the key is missing.
     */
    public boolean isDownloadsEnabled(boolean defValue) {
        return getJSONObject().optBoolean(DOWNLOADS_ENABLED_KEY, defValue);
    }

    /**
     * True when past shows open their stream page in the web view instead of playing in the app.
     */
    public boolean isSCInWebView() {
        return getJSONObject().optBoolean(SC_IN_WEB_VIEW_KEY, false);
    }

    public int getNumOfColumns() {
        // Two columns unless the server sends a number; an unreadable value also gives 2.
        return getJSONObject().optInt(NUM_OF_COLUMNS_KEY, 2);
    }

    public boolean getUseTileMargin() {
        return getJSONObject().optBoolean(USE_TILE_MARGIN_KEY, false);
    }

    public boolean isPushEnabled() {
        return getJSONObject().optBoolean(PUSH_ENABLED_KEY, false);
    }

    public String getStationLogoUrl() {
        // For a JSON null optString gives the text "null", which nullifyIfNull turns into null, as
        // it does empty text.
        return nullifyIfNull(getJSONObject().optString(STATION_LOGO_URL_KEY, null));
    }

    /**
     * True when the app's home is the tabbed one, which the notification opens.
     */
    public boolean isTabbed() {
        return getJSONObject().optBoolean(TABBED_KEY, false);
    }

    /**
     * True when the now-playing notification has its play and pause action; false for a compact one.
     */
    public boolean isNotificationFull() {
        // Defaults to true, unlike the other flags.
        return getJSONObject().optBoolean(NOTIFICATION_FULL_KEY, true);
    }

    public boolean isOnDemandOnly() {
        return getJSONObject().optBoolean(ON_DEMAND_ONLY_KEY, false);
    }
}
