// Stand-in for the Google Mobile Ads SDK's AdListener (play-services-ads is not served by any
// registry here). The stand-in AdView only ever reports a failed load.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
