/*
 * Keeps one shared switcher that moves playback between the stations the data store held when the
 * switcher was first built. switchToStation steps the stored index, clamps it to the list bounds
 * and passes that station's id to playSelectedStation. If the id differs from the data store's
 * current station, playSelectedStation stops playback, sets the new station, requests its playing
 * songs and current show, and registers for their notifications. When the show arrives,
 * onModelFetched reports success to the StationSwitchListener and unregisters itself.
 */
package com.sollavo.v2.auto;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.MediaSessionUtils;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

public class StationSwitcher implements DataStore.ModelsListener {
    private static StationSwitcher instance;

    /**
     * Read once in the constructor; later changes in the data store do not reach this array.
     */
    private StationInfo[] stationsList;
    /**
     * Resynced from the data store at the end of every playSelectedStation call.
     */
    private int currentStationIndex;
    private String currentStationId;
    private boolean shouldAutoStart = false;

    /**
     * Must be set before a switch completes, because onModelFetched calls it directly.
     */
    StationSwitchListener listener;
    private MediaSessionUtils mediaSessionUtils;

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // Only a ShowModel completes a switch; unregistering afterwards keeps later show updates
        // from reporting success again.
        if (model instanceof ShowModel) {
            listener.onStationSwitchedSuccess();
            try {
                SollavoDataStore.getInstance().unregisterListeners(this, "CURRENT_SHOW_NOTIFICATION");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {

    }

    public interface StationSwitchListener {
        void onStationSwitchedSuccess();
    }

    private StationSwitcher(MediaSessionUtils mediaUtils) {
        this.mediaSessionUtils = mediaUtils;
        this.stationsList = SollavoDataStore.getInstance().getStationsInfo();
    }

    public void setOnStationSwitchedListener(StationSwitchListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first call's mediaUtils is kept; later calls return that instance and ignore their
     * argument.
     */
    public static StationSwitcher getInstance(MediaSessionUtils mediaUtils) {
        if (instance == null) {
            instance = new StationSwitcher(mediaUtils);
        }
        return instance;
    }

    public void setStationIndex(int index) {
        currentStationIndex = index;
    }

    public int getStationIndex() {
        return currentStationIndex;
    }

    /**
     * With 5 stations at index 4, a step of +1 gives 5, clamped to 4; at index 0, a step of -1
     * gives -1, clamped to 0.
     */
    public void switchToStation(int step) {
        currentStationIndex += step;
        if (currentStationIndex < 0) {
            currentStationIndex = 0;
        } else if (currentStationIndex >= stationsList.length) {
            currentStationIndex = stationsList.length - 1;
        }

        playSelectedStation(stationsList[currentStationIndex].getId());
    }

    /**
     * Returns true only when the requested station differs from the current one and a switch was
     * started.
     */
    public boolean playSelectedStation(String selectedStation) {
        currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
        boolean shouldDoSwitch = !currentStationId.equals(selectedStation);

        Logger.logE("ERROR: Should do switch between stations - " + shouldDoSwitch);

        if (shouldDoSwitch) {
            if (PlaybackService.getInstance().isPlaying()) {
                PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
            }

            SollavoDataStore.getInstance().setCurrentStation(selectedStation);

            SollavoDataStore.getInstance().getPlayingSongs();
            SollavoDataStore.getInstance().getCurrentShow();

            try {
                SollavoDataStore.getInstance().registerListeners(this, "CURRENT_SHOW_NOTIFICATION");
                // mediaSessionUtils receives the playing-songs result, while this switcher waits
                // for the current show.
                SollavoDataStore.getInstance().registerListeners(mediaSessionUtils, "PLAYING_SONGS_NOTIFICATION");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs even when no switch happened, so the index follows the data store's station rather
        // than the requested step.
        setStationIndex(SollavoDataStore.getInstance().getCurrentStationIndex());

        return shouldDoSwitch;
    }
}
