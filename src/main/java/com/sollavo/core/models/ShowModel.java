/*
 * Holds one show read from a JSON document: setJSONObject copies each known key into a field, the
 * getters read those fields, and the two setters change a flag in both the field and the document.
 * The identifier joins the show id and the stream URL. The stream and preroll types are parsed
 * again from their stored strings on every call. A missing key leaves its string null and its flag
 * false.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowModel extends Model {
    /**
     * Keys that setJSONObject reads; IS_LIVE_KEY and ENDLESS_KEY are also written back by
     * setIsLive and setEndless, so the document and the fields use the same names.
     */
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String DESCRIPTION_KEY = "description";
    private static final String IMAGE_URL_KEY = "imageUrl";
    private static final String STREAM_URL_KEY = "streamUrl";
    private static final String STREAM_TYPE_KEY = "streamType";
    private static final String LAW_STREAM_URL_KEY = "lawStreamUrl";
    private static final String PREROLL_URL_KEY = "prerollUrl";
    private static final String PREROLL_TYPE_KEY = "prerollType";
    private static final String GET_IN_TOUCH_KEY = "getInTouch";
    private static final String IS_LIVE_KEY = "isLive";
    private static final String ENDLESS_KEY = "endless";

    private String showID;
    private String name;
    private String description;
    private String imageUrl;
    private String streamUrl;
    private String streamType;
    private String lawStreamUrl;
    private String prerollUrl;
    private String prerollType;
    private String getInTouch;
    private boolean isLive;
    private boolean endless;

    /**
     * Rebuilds a show from a parcel through the private constructor, which hands the parcel to
     * Model; newArray only allocates the array.
     */
    public static final Parcelable.Creator<ShowModel> CREATOR = new Parcelable.Creator<ShowModel>() {
        @Override
        public ShowModel createFromParcel(Parcel in) {
            return new ShowModel(in);
        }

        @Override
        public ShowModel[] newArray(int size) {
            return new ShowModel[size];
        }
    };

    public ShowModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    private ShowModel(Parcel in) {
        super(in);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        // optString with a null fallback gives null for an absent key, and each value then passes
        // through nullifyIfNull before it is stored.
        showID = nullifyIfNull(jsonObject.optString(ID_KEY, null));
        name = nullifyIfNull(jsonObject.optString(NAME_KEY, null));
        description = nullifyIfNull(jsonObject.optString(DESCRIPTION_KEY, null));
        imageUrl = nullifyIfNull(jsonObject.optString(IMAGE_URL_KEY, null));
        streamUrl = nullifyIfNull(jsonObject.optString(STREAM_URL_KEY, null));
        streamType = nullifyIfNull(jsonObject.optString(STREAM_TYPE_KEY, null));
        lawStreamUrl = nullifyIfNull(jsonObject.optString(LAW_STREAM_URL_KEY, null));
        prerollUrl = nullifyIfNull(jsonObject.optString(PREROLL_URL_KEY, null));
        prerollType = nullifyIfNull(jsonObject.optString(PREROLL_TYPE_KEY, null));
        getInTouch = nullifyIfNull(jsonObject.optString(GET_IN_TOUCH_KEY, null));
        // An absent flag falls back to false, so a show is on demand and not endless unless the
        // document says otherwise.
        isLive = jsonObject.optBoolean(IS_LIVE_KEY, false);
        endless = jsonObject.optBoolean(ENDLESS_KEY, false);
    }

    /**
     * A show is the same show when its id and stream are, whatever else its document says.
     */
    @Override
    protected String generateIdentifier() {
        // A null part is joined as the text "null": showID "42" with no stream gives "42|null".
        // Two entries with the same id but different stream URLs count as different shows.
        return showID + "|" + streamUrl;
    }

    public String getShowID() {
        return showID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public StreamingConsts.StreamType getStreamUrlType() {
        // Parsed from the stored string on each call and not cached, so the result is whatever
        // StreamType.parse gives for that string, including for null.
        return StreamingConsts.StreamType.parse(streamType);
    }

    /**
     * The page that may play the show when its stream can't be played in the app.
     */
    public String getLawStreamUrl() {
        return lawStreamUrl;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public StreamingConsts.StreamType getPrerollUrlType() {
        return StreamingConsts.StreamType.parse(prerollType);
    }

    /**
     * The show's contact link (mail, phone or web address), null when the show has none.
     */
    public String getGetInTouch() {
        return getInTouch;
    }

    /**
     * A live show is on air now; any other show is a past one, played on demand.
     */
    public DateHelper.Tense getTense() {
        return isLive ? DateHelper.Tense.ONGOING : DateHelper.Tense.PAST;
    }

    public boolean isLive() {
        return isLive;
    }

    public boolean isEndless() {
        return endless;
    }

    /**
     * Kept in the document too, so the flag survives parcelling and the string form.
     */
    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
        try {
            // The put writes into the document this model was built from. A JSONException is only
            // printed, and the field keeps its new value.
            getJSONObject().put(IS_LIVE_KEY, isLive);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setEndless(boolean endless) {
        this.endless = endless;
        try {
            getJSONObject().put(ENDLESS_KEY, endless);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
