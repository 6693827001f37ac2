/*
 * Stand-in for Play Services ads, which are not rebuilt here. It reaches no network and shows
 * nothing: every load succeeds, and showing a loaded ad closes it at once, so onAdClosed runs.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * This stub calls onAdClosed even when nothing is loaded, unlike Play Services.
     */
    public void show() {
        loaded = false;
        listener.onAdClosed();
    }
}
