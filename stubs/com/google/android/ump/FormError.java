// Plain stand-in for the real Google UMP consent library (no Play services here).
package com.google.android.ump;

public final class FormError {

    public FormError(int errorCode, String message) {
    }
}
