package com.sollavo.core.clients;

/**
 * Keeps who waits for the station's schedule, from which show reminders are set.
 */
public class RemindersManager {
    public interface Listener {
        void onScheduleLoaded();

        void onScheduleLoadFailed();
    }

    private static RemindersManager sInstance;

    /**
     * At most one listener; setting another replaces the last one.
     */
    private Listener mListener;

    /**
     * Created on first use; the lock keeps two threads from making two instances.
     */
    public static synchronized RemindersManager getInstance() {
        if (sInstance == null) {
            sInstance = new RemindersManager();
        }
        return sInstance;
    }

    /**
     * The listener told when the schedule is loaded or fails; null for none.
     */
    public void setOnScheduleReadyListener(Listener listener) {
        mListener = listener;
    }
}
