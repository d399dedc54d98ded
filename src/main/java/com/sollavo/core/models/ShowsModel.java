/*
 * Reads the "shows" array of a document into a list of ShowModel, one per element, in array order.
 * A missing array gives an empty list.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The listen-again shows of a page source.
 */
public class ShowsModel extends Model {
    private static final String SHOWS_KEY = "shows";

    private List<ShowModel> shows;

    public ShowsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // A new list is built on every call, so the shows of an earlier document are dropped.
        // getAllShows hands out this same list and not a copy.
        shows = new ArrayList<>();
        JSONArray array = jsonObject.optJSONArray(SHOWS_KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // An element that is not an object makes getJSONObject throw, and the exception
                // leaves setJSONObject half done.
                shows.add(new ShowModel(array.getJSONObject(i)));
            }
        }
    }

    @Override
    protected String generateIdentifier() {
        // A list of shows has no identity of its own.
        return null;
    }

    public List<ShowModel> getAllShows() {
        return shows;
    }
}
