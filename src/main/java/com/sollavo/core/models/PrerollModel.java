/*
 * Reads the advert's audio URL and type from its JSON, turning empty or "null" strings into null.
 * The type is kept as a string until getAudioType parses it into a stream type. Two prerolls with
 * the same audio URL are equal.
 */
package com.sollavo.core.models;

import com.sollavo.core.player.streamer.StreamingConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The advert the server answers the on-play event with, played before the content stream.
 */
public class PrerollModel extends Model {
    private static final String AUDIO_URL_KEY = "audioUrl";
    private static final String AUDIO_TYPE_KEY = "audioType";

    private String audioUrl;
    private String audioType;

    public PrerollModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        audioUrl = nullifyIfNull(jsonObject.optString(AUDIO_URL_KEY, null));
        audioType = nullifyIfNull(jsonObject.optString(AUDIO_TYPE_KEY, null));
    }

    @Override
    protected String generateIdentifier() {
        // Null when there is no URL, and then equality falls back to the whole JSON text.
        return audioUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public StreamingConsts.StreamType getAudioType() {
        return StreamingConsts.StreamType.parse(audioType);
    }
}
