// Stand-in for Google Play services' Tasks (com.google.android.gms.tasks), written for this
// project's callers: makes a Task that has already succeeded with a result.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result);
    }
}
