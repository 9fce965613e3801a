/*
 * Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), kept to the
 * members this app calls. The served library's activity-scoped listener needs AndroidX's
 * FragmentActivity, which cannot load beside the old support library (see README).
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** An operation that has already finished, successfully unless it holds an exception. */
public class Task<TResult> {
    private final Exception exception;

    public Task(Exception exception) {
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    /** The listener runs on the main thread, after the caller returns, as Play services' does. */
    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
        // The activity is ignored here, so the listener still runs after the activity stops; Play
        // services removes activity-scoped listeners when the activity stops.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
