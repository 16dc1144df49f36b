// Stand-in for the Google Mobile Ads SDK: it fetches and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // Marks the ad as loaded at once, unlike the SDK, which loads it asynchronously.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    // Stands for the ad being shown and then closed by the user.
    public void show() {
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
