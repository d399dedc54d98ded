// Stand-in for the cast framework's Session: the base type SessionManagerListener is typed on.
package com.google.android.gms.cast.framework;

public abstract class Session {
}
