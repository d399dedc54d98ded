/*
 * Holds one playback record: a position, the show that was played, a timestamp and a finished
 * flag, stored in the JSON object kept by the base model. The four-value constructor packs its
 * arguments into a JSON object and passes it through setJSONObject, so fields are set by the same
 * path used for JSON and parcel input. Getters and setters then work on the fields directly.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastOnlyModel extends Model {

    public static final Parcelable.Creator<PodcastOnlyModel> CREATOR = new Parcelable.Creator<PodcastOnlyModel>() {
        @Override
        public PodcastOnlyModel createFromParcel(Parcel in) {
            return new PodcastOnlyModel(in);
        }

        @Override
        public PodcastOnlyModel[] newArray(int size) {
            return new PodcastOnlyModel[size];
        }
    };
    private static final String PLAY_POSITION_KEY = "playPosition";
    private static final String PLAY_SHOW_KEY = "playShow";
    private static final String PLAY_DATE_KEY = "playDate";
    private static final String PLAY_FINISHED_KEY = "playFinished";

    private int playedPosition;

    private ShowModel lastPlayedShow;

    private long date;

    private boolean didFinish;

    public PodcastOnlyModel() {
        super();
    }

    /**
     * Any JSONException from the puts is printed and swallowed, so setJSONObject still runs on
     * whatever entries were added before the failure.
     */
    public PodcastOnlyModel(int position, ShowModel show, long date, boolean isFinished) throws JSONException {
        super();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PLAY_POSITION_KEY, position);
            jsonObject.put(PLAY_SHOW_KEY, show);
            jsonObject.put(PLAY_DATE_KEY, date);
            jsonObject.put(PLAY_FINISHED_KEY, isFinished);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        setJSONObject(jsonObject);
    }

    @Override
    protected String generateIdentifier() {
        // Throws when no played show is set. Otherwise it joins the position with the show's
        // stream URL and show ID, so two records of the same show at different positions get
        // different identifiers.
        return playedPosition + lastPlayedShow.getStreamUrl() + lastPlayedShow.getShowID();
    }

    public PodcastOnlyModel(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    private PodcastOnlyModel(Parcel in) {
        super(in);
    }

    @Override
    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        super.setJSONObject(jsonObject);
        playedPosition = jsonObject.optInt(PLAY_POSITION_KEY, 0);
        // The show entry is read as a string and parsed again as JSON, so it must hold JSON text.
        // A missing key gives an empty string, which the JSONObject constructor rejects with a
        // JSONException.
        lastPlayedShow = new ShowModel(new JSONObject(jsonObject.optString(PLAY_SHOW_KEY)));
        date = jsonObject.optLong(PLAY_DATE_KEY, System.currentTimeMillis());
        // Defaults: position 0, date is the current time when the key is missing, and finished is
        // true.
        didFinish = jsonObject.optBoolean(PLAY_FINISHED_KEY, true);
    }

    public void setPlayedPosition(int position) {
        playedPosition = position;
    }

    public int getPlayedPosition() {
        return playedPosition;
    }

    public void setPlayedShow(ShowModel show) {
        lastPlayedShow = show;
    }

    public ShowModel getPlayedShow() {
        return lastPlayedShow;
    }

    public void setPlayedDate(long dateInMills) {
        date = dateInMills;
    }

    public long getPlayedDate() {
        return date;
    }

    public void setPlayFinished(boolean isFinished) {
        didFinish = isFinished;
    }

    public boolean isPlayFinished() {
        return didFinish;
    }

}
