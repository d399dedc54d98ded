/*
 * Keeps, for each notification name, a list of listeners in registration order with no duplicates,
 * and lets subclasses tell those listeners of a fetched model or of a failure. Registering,
 * unregistering and copying a list are synchronized on the store. The notify methods call
 * listeners outside that lock, on a copy taken by listenersOf, so a listener may register or
 * unregister from inside its callback without upsetting the loop.
 */
package com.sollavo.core.clients;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the listeners of each notification name and tells them what was fetched or failed.
 */
public class DataStore {
    public interface ModelsListener {
        void onModelFetched(String notificationName, Object model);

        void onModelFetchFailed(String notificationName, Throwable error);
    }

    private final Map<String, List<ModelsListener>> mListeners = new HashMap<>();

    /**
     * Creates the name's list on first use; registering the same listener twice under one name
     * keeps one entry, so it is told only once per notification.
     */
    public synchronized void registerListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> listeners = mListeners.get(notificationName);
        if (listeners == null) {
            listeners = new ArrayList<>();
            mListeners.put(notificationName, listeners);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never registered, or from a name no one registered, does
     * nothing; a list that becomes empty stays in the map.
     */
    public synchronized void unregisterListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> listeners = mListeners.get(notificationName);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Listeners are called one by one in registration order, on whichever thread calls this
     * method.
     */
    protected void notifyModelFetched(String notificationName, Object model) {
        for (ModelsListener listener : listenersOf(notificationName)) {
            listener.onModelFetched(notificationName, model);
        }
    }

    protected void notifyModelFetchFailed(String notificationName, Throwable error) {
        for (ModelsListener listener : listenersOf(notificationName)) {
            listener.onModelFetchFailed(notificationName, error);
        }
    }

    /**
     * A copy, so listeners may unregister while they are told.
     */
    private synchronized List<ModelsListener> listenersOf(String notificationName) {
        List<ModelsListener> listeners = mListeners.get(notificationName);
        return listeners != null ? new ArrayList<>(listeners) : new ArrayList<ModelsListener>();
    }
}
