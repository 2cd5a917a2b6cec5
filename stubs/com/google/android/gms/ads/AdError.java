// Plain stand-in for the real Google Mobile Ads library (no Play services here).
package com.google.android.gms.ads;

public class AdError {

    private final int code;

    public AdError(int code, String message, String domain) {
        // Message and domain are dropped, while the real class returns them from getMessage and
        // getDomain.
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
