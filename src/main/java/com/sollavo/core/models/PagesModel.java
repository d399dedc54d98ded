/*
 * Wraps a JSON array of page objects as PageModel instances in array order; an entry that is not
 * an object makes the constructor throw JSONException.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the app's menu, in their order.
 */
public class PagesModel {
    private final List<PageModel> pages = new ArrayList<>();

    public PagesModel(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            pages.add(new PageModel(array.getJSONObject(i)));
        }
    }

    public List<PageModel> getPages() {
        return pages;
    }
}
