// Plain stand-in for the real Play services Tasks library (no Play services here): an already finished task.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final boolean successful;
    private final TResult result;

    public Task(boolean successful, TResult result) {
        this.successful = successful;
        this.result = result;
    }

    // The task is already complete, so the listener runs at once.
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Returns the stored result even for a failed task, where the real Task throws instead.
     */
    public TResult getResult() {
        return result;
    }
}
