// Plain stand-in for the real Play services Tasks library (no Play services here).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
