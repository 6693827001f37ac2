/*
 * Stand-in for Play Services ads, which are not rebuilt here: the callbacks that the app overrides.
 */
package com.google.android.gms.ads;

/**
 * This stub has only two callbacks; the real class also has onAdLoaded and onAdOpened.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
