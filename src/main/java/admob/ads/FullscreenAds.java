/*
 * Builds an interstitial ad whose unit id comes from string resources, starts loading it at once,
 * reloads with the same request whenever loading fails, and finishes the hosting Activity when the
 * ad is closed.
 */
package admob.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.soltarex.studio.appbackup.R;

public class FullscreenAds {

    /**
     * Shared with the listener below; each create call replaces it.
     */
    InterstitialAd interstitial;

    /** function to Create Full Screen AdMOb   */
    public InterstitialAd create(final Context context)
    {
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(context.getResources().getString(R.string.interstitial));

        final AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                interstitial.loadAd(adRequest);
            }

            // Requires the context passed to create to be an Activity, since it is cast here.
            @Override
            public void onAdClosed() {

                ((Activity)context).finish();
            }
        });
        return interstitial;
    }
}
