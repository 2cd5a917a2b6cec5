// Plain stand-in for the real Play In-App Review library (no Play services here).
package com.google.android.play.core.review;

public class ReviewInfo {

    ReviewInfo() {
    }
}
