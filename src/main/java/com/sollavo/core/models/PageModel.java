/*
 * Reads one menu page's type from its JSON. The page has no identifier, so equality compares its
 * whole JSON text.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the app's menu, as client features list them.
 */
public class PageModel extends Model {
    private static final String TYPE_KEY = "type";

    public enum Type {
        HOME("home"),
        FULLPLAYERHOME("fullplayerhome");

        public final String key;

        Type(String key) {
            this.key = key;
        }

        /**
         * Null for a missing or unknown key.
         */
        public static Type fromKey(String key) {
            // Matching is exact and case-sensitive, unlike the hero type in FeedModel: "Home"
            // gives null.
            for (Type type : values()) {
                if (type.key.equals(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    private Type type;

    public PageModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        type = Type.fromKey(jsonObject.optString(TYPE_KEY, null));
    }

    @Override
    protected String generateIdentifier() {
        return null;
    }

    public Type getType() {
        return type;
    }
}
