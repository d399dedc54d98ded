/*
 * Holds one station read from a JSON document together with the drawable id of its logo. The id is
 * required, while name and strapline may be null. The station's identifier is its id.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A station the app ships with (res/raw/stations.json).
 */
public class StationInfo extends Model {
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String STRAPLINE_KEY = "strapline";

    private String id;
    private String name;
    private String strapline;
    private int logoResourceId;

    /**
     * @param logoResourceId the drawable of the station's logo, 0 when it has none
     */
    public StationInfo(JSONObject jsonObject, int logoResourceId) throws JSONException {
        super(jsonObject);
        // Assigned only after super returns, so the field is still 0 for anything the Model
        // constructor runs.
        this.logoResourceId = logoResourceId;
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // getString throws JSONException when "id" is missing, so a station without an id can't be
        // built, unlike the optional name and strapline.
        id = jsonObject.getString(ID_KEY);
        name = nullifyIfNull(jsonObject.optString(NAME_KEY, null));
        strapline = nullifyIfNull(jsonObject.optString(STRAPLINE_KEY, null));
    }

    @Override
    protected String generateIdentifier() {
        // Stations are told apart by id alone, so two entries with the same id count as one
        // station.
        return id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStrapline() {
        return strapline;
    }

    public int getLogoResourceId() {
        return logoResourceId;
    }
}
