// Stand-in for the Google Mobile Ads SDK's AdapterStatus (play-services-ads is not served by any
// registry here); the stand-in MobileAds reports no adapters.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
