package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A list of posts of one type, as the server gives it for a page source.
 */
public class PostsModel extends Model {
    private static final String POSTS_KEY = "posts";

    public enum Type {
        /**
         * The key goes into the request path as the type parameter.
         */
        VIDEOS("videos"),
        PODCASTS("podcasts");

        /** The type as the server names it. */
        public final String key;

        Type(String key) {
            this.key = key;
        }
    }

    private ArrayList<PostModel> posts;

    public PostsModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // Never null: the list is empty when the server sends no posts, and it keeps the server's
        // order.
        posts = new ArrayList<>();
        JSONArray array = jsonObject.optJSONArray(POSTS_KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                posts.add(new PostModel(array.getJSONObject(i)));
            }
        }
    }

    @Override
    protected String generateIdentifier() {
        // No identifier, so two lists are equal only when their whole JSON text is.
        return null;
    }

    public ArrayList<PostModel> getPosts() {
        return posts;
    }
}
