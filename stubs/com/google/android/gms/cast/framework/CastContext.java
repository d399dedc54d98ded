// Stand-in for the cast framework's CastContext: the app-wide entry point holding the one SessionManager.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext sInstance;

    private final SessionManager mSessionManager = new SessionManager();

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CastContext();
        }
        return sInstance;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }
}
