package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PrerollModel;

/**
 * The play event of the played show; the server may answer it with a preroll to play first.
 */
public class OnPlayRequest extends RecordEventRequest {

    public OnPlayRequest() {
        // Built from the show played at construction time. The answer is read as a PrerollModel,
        // or null when empty.
        super("play", showEvent(PlaybackDataStore.getInstance().getPlayedShow()), PrerollModel.class);
    }
}
