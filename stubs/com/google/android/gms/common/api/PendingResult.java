// Stand-in for Play services' PendingResult: a result that reaches its callback when it is ready.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
