// Stand-in for Google Play services' Task (com.google.android.gms.tasks.Task): every task here is made
// already finished, holding its result or the exception it failed with.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult mResult;
    private final Exception mException;

    private Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public TResult getResult() {
        if (mException != null) throw new RuntimeException(mException);
        return mResult;
    }

    /**
     * Throws the task's exception as it is when it is of the given type.
     */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(mException)) throw exceptionType.cast(mException);
        return getResult();
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        deliver(listener);
        return this;
    }

    /**
     * The activity only matters for unfinished tasks, and none is unfinished here.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        deliver(listener);
        return this;
    }

    /**
     * Listeners hear on the main thread, as with the real library: at once when added there,
     * otherwise posted to it.
     */
    private void deliver(OnCompleteListener<TResult> listener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onComplete(this);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        }
    }
}
