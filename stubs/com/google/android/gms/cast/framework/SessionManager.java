// Stand-in for the cast framework's SessionManager: starts and ends the session with the stand-in receiver.
package com.google.android.gms.cast.framework;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * There is no session until startSession() is called (a user picking the stand-in receiver);
 * the listeners hear each step on the main looper.
 */
public class SessionManager {
    private final List<SessionManagerListener<Session>> mListeners = new ArrayList<>();
    private CastSession mSession;

    public CastSession getCurrentCastSession() {
        return mSession;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        mListeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        mListeners.remove(listener);
    }

    /**
     * Starts a session with the stand-in receiver (the only one, so the intent is not read),
     * ending the current one first: onSessionStarting, then onSessionStarted once connected.
     */
    public void startSession(Intent intent) {
        endCurrentSession(false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CastSession session = new CastSession();
                mSession = session;
                for (SessionManagerListener<Session> listener : new ArrayList<>(mListeners)) {
                    listener.onSessionStarting(session);
                }
                session.setConnected(true);
                String sessionId = UUID.randomUUID().toString();
                for (SessionManagerListener<Session> listener : new ArrayList<>(mListeners)) {
                    listener.onSessionStarted(session, sessionId);
                }
            }
        });
    }

    /**
     * Ends the current session, if any: onSessionEnding while it is still connected, then
     * onSessionEnded. With stopCasting the receiver also stops its media.
     */
    public void endCurrentSession(final boolean stopCasting) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CastSession session = mSession;
                if (session == null) {
                    return;
                }
                for (SessionManagerListener<Session> listener : new ArrayList<>(mListeners)) {
                    listener.onSessionEnding(session);
                }
                if (stopCasting) {
                    session.getRemoteMediaClient().stop();
                }
                session.setConnected(false);
                mSession = null;
                for (SessionManagerListener<Session> listener : new ArrayList<>(mListeners)) {
                    // Always 0 (success) here; the Cast SDK passes an error code when a session
                    // ends through a failure.
                    listener.onSessionEnded(session, 0);
                }
            }
        });
    }
}
