package com.sollavo.core.requests;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event for the backend's records: a POST of its JSON to events/NAME.
 */
public class RecordEventRequest extends ModelRequest {

    protected RecordEventRequest(String eventName, JSONObject event, Class<? extends Model> answerClass) {
        // Always a POST, as the body is never null: "play" goes to events/play. The JSON is copied
        // to text here, so later changes to event are not sent.
        super("events/" + eventName, event.toString(), answerClass);
    }

    /**
     * A push message that arrived while the app was in front or playing, so it was not shown.
     */
    public static RecordEventRequest newPushIdRequest(String msgId, int value) {
        // value is sent as given.
        JSONObject event = new JSONObject();
        try {
            event.put("msgID", msgId);
            event.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new RecordEventRequest("push", event, null);
    }

    /**
     * The listener turned the music volume of the show by volumeDelta steps.
     */
    public static RecordEventRequest newVolumeChangedRequest(ShowModel show, int volumeDelta) {
        JSONObject event = showEvent(show);
        try {
            event.put("volumeDelta", volumeDelta);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new RecordEventRequest("volume", event, null);
    }

    /**
     * An event about the show (may be null) on the current station.
     */
    protected static JSONObject showEvent(ShowModel show) {
        // Station and show are read now, when the request is built.
        JSONObject event = new JSONObject();
        try {
            event.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
            // A null show gives an event with only stationId.
            if (show != null) {
                event.put("showId", show.getShowID());
                event.put("streamUrl", show.getStreamUrl());
                event.put("live", show.isLive());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return event;
    }
}
