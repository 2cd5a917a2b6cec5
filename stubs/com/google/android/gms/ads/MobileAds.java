// Plain stand-in for the real Google Mobile Ads library (no Play services here).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    // Answers at once with a status: there is nothing to start here.
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }

    // No ad plays sound here, so there is nothing to turn down.
    public static void setAppVolume(float volume) {
    }
}
