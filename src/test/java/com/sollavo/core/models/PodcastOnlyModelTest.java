package com.sollavo.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Parcel;

import com.sollavo.AppTest;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.Test;

public class PodcastOnlyModelTest extends AppTest {

    @Test
    public void lastPlayedShowSurvivesSavingAndParcelling() throws Exception {
        ShowModel show = new ShowModel(new JSONObject("{\"id\":\"weekly-review-12\",\"name\":\"Weekly Review\","
                + "\"streamUrl\":\"http://localhost:8737/audio/weekly-review-12.mp3\"}"));
        PreferenceSettings.getInstance().saveShow(new PodcastOnlyModel(95000, show, 1714586400000L, false));
        PodcastOnlyModel saved = PreferenceSettings.getInstance().getLastPlayedShow();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        for (PodcastOnlyModel model : new PodcastOnlyModel[] {saved, PodcastOnlyModel.CREATOR.createFromParcel(parcel)}) {
            assertEquals(95000, model.getPlayedPosition());
            assertEquals(show, model.getPlayedShow());
            assertEquals("Weekly Review", model.getPlayedShow().getName());
            assertEquals(1714586400000L, model.getPlayedDate());
            assertFalse(model.isPlayFinished());
        }
    }
}
