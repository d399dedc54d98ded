/*
 * Reads the home feed JSON into a hero type, an optional hero image, the hero's aspect ratio and a
 * list of tiles, all parsed in setJSONObject, which Model's constructor runs. The feed has no
 * identifier, so two feeds are equal only when their whole JSON text is equal.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The station's home feed: what its hero shows, and the tiles under it.
 */
public class FeedModel extends Model {
    private static final String HERO_TYPE_KEY = "heroType";
    private static final String HERO_IMAGE_KEY = "heroImage";
    private static final String HERO_RATIO_KEY = "heroRatio";
    private static final String TILES_KEY = "tiles";
    /**
     * 16 / 9, about 1.78, a wide image; used when the feed gives no ratio.
     */
    private static final float DEF_HERO_RATIO = 16f / 9f;

    public enum HeroType {
        SONG, SHOW, IMAGE;

        /**
         * Matches the name in any case; null for a missing or unknown one.
         */
        public static HeroType fromString(String value) {
            for (HeroType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    private HeroType heroType;
    private String heroImage;
    private float heroRatio;
    private List<TileModel> tiles;

    public FeedModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        heroType = HeroType.fromString(jsonObject.optString(HERO_TYPE_KEY, null));
        heroImage = nullifyIfNull(jsonObject.optString(HERO_IMAGE_KEY, null));
        // optDouble also accepts a number written as a string; a missing value, or one that is not
        // a number, falls back to 16 / 9.
        heroRatio = (float) jsonObject.optDouble(HERO_RATIO_KEY, DEF_HERO_RATIO);
        // A new list is made on every parse and is empty when there are no tiles, so getTiles does
        // not return null after parsing. An entry that is not an object makes getJSONObject throw,
        // and the whole parse fails.
        tiles = new ArrayList<>();
        JSONArray array = jsonObject.optJSONArray(TILES_KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                tiles.add(new TileModel(array.getJSONObject(i)));
            }
        }
    }

    @Override
    protected String generateIdentifier() {
        return null;
    }

    public List<TileModel> getTiles() {
        return tiles;
    }

    public HeroType getHeroType() {
        return heroType;
    }

    public String getHeroImage() {
        return heroImage;
    }

    /**
     * Width over height of the hero image.
     */
    public float getHeroRatio() {
        return heroRatio;
    }
}
