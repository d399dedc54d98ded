/*
 * Connects MediaSession and MediaController objects under Robolectric through a static map from
 * session token to the session's shadow. A session enters the map the first time it sets playback
 * state, metadata or extras. Controllers then read those three values from the map, and their
 * media-button and transport calls are forwarded by reflection to the session's dispatch methods,
 * which reach its Callback. A controller whose session has set none of the three gets the stock
 * shadow's values and its commands are dropped, so a session must publish something before its
 * controllers are driven.
 */
package com.sollavo.core.player;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host bridge (Robolectric is the host): does the system's part between a MediaSession and its
 * MediaControllers, which Robolectric leaves unconnected. Controllers read the session's playback
 * state, metadata and extras; media buttons and transport controls reach the session's Callback.
 */
public class SessionBridge {
    /**
     * Shared by every session and controller in the process; a later setter call on the same
     * session puts the same shadow back under the same token.
     */
    static final Map<MediaSession.Token, Session> sessions = new HashMap<>();

    /**
     * Calls the named method on the real MediaSession with a RemoteUserInfo for this process
     * placed before the given arguments, so the named method must take that caller first. Example:
     * a play-from-media-id call with an id and a Bundle becomes dispatchPlayFromMediaId(info, id,
     * bundle).
     */
    static void dispatch(MediaSession.Token token, String method, ClassParameter<?>... args) {
        Session session = sessions.get(token);
        // An unregistered token is not an error: the command is silently dropped.
        if (session == null) return;
        ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
        all[0] = ClassParameter.from(RemoteUserInfo.class,
                new RemoteUserInfo("android.media.session", Process.myPid(), Process.myUid()));
        System.arraycopy(args, 0, all, 1, args.length);
        ReflectionHelpers.callInstanceMethod(session.session, method, all);
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject MediaSession session;
        PlaybackState state;
        MediaMetadata metadata;
        Bundle extras;

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            this.state = state;
            // Registering on each setter makes the session reachable from whichever setter runs
            // first, under the token its controllers look it up by.
            sessions.put(session.getSessionToken(), this);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            sessions.put(session.getSessionToken(), this);
        }

        @Implementation
        protected void setExtras(Bundle extras) {
            this.extras = extras;
            sessions.put(session.getSessionToken(), this);
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject MediaController controller;

        @Implementation
        protected PlaybackState getPlaybackState() {
            Session session = sessions.get(controller.getSessionToken());
            // Once the session is registered, its own field is returned even while still null, for
            // example the state when only metadata was set; the stock shadow answers only for
            // unregistered sessions.
            return session != null ? session.state : super.getPlaybackState();
        }

        @Implementation
        protected MediaMetadata getMetadata() {
            Session session = sessions.get(controller.getSessionToken());
            return session != null ? session.metadata : super.getMetadata();
        }

        @Implementation
        protected Bundle getExtras() {
            Session session = sessions.get(controller.getSessionToken());
            return session != null ? session.extras : super.getExtras();
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent key) {
            // The key event travels inside an ACTION_MEDIA_BUTTON intent, the form the session's
            // media-button dispatch takes.
            dispatch(controller.getSessionToken(), "dispatchMediaButton", ClassParameter.from(Intent.class,
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key)));
            // True only means the session was registered; it does not report whether the Callback
            // handled the key.
            return sessions.containsKey(controller.getSessionToken());
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @RealObject MediaController.TransportControls controls;

        private MediaSession.Token token() {
            // TransportControls is an inner class of MediaController, so its owning controller is
            // read from the synthetic outer-instance field, and that controller's token is used
            // for the lookup.
            return ReflectionHelpers.<MediaController>getField(controls, "this$0").getSessionToken();
        }

        /**
         * Each argument-free control maps one to one onto the session dispatch method for the same
         * action.
         */
        @Implementation protected void play() { dispatch(token(), "dispatchPlay"); }
        @Implementation protected void pause() { dispatch(token(), "dispatchPause"); }
        @Implementation protected void stop() { dispatch(token(), "dispatchStop"); }
        @Implementation protected void skipToNext() { dispatch(token(), "dispatchNext"); }
        @Implementation protected void skipToPrevious() { dispatch(token(), "dispatchPrevious"); }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            dispatch(token(), "dispatchPlayFromMediaId", ClassParameter.from(String.class, mediaId),
                    ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            dispatch(token(), "dispatchPlayFromSearch", ClassParameter.from(String.class, query),
                    ClassParameter.from(Bundle.class, extras));
        }
    }
}
