package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The end event of the played show: stopped, paused or failed.
 */
public class OnEndRequest extends RecordEventRequest {

    /**
     * @param extra   what the player said about the end (may be null)
     * @param isError true when playback ended on an error
     */
    public OnEndRequest(String extra, boolean isError) {
        // The server's answer is not read as a model.
        super("end", endEvent(extra, isError), null);
    }

    private static JSONObject endEvent(String extra, boolean isError) {
        // The played show is read when the request is built, not when it is sent. With none, the
        // event carries only stationId.
        JSONObject event = showEvent(PlaybackDataStore.getInstance().getPlayedShow());
        try {
            // With a null extra, put removes the key, so the event has no "extra".
            event.put("extra", extra);
            event.put("error", isError);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return event;
    }
}
