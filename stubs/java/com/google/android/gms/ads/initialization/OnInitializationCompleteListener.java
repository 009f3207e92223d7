// Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener (play-services-ads is
// not served by any registry here).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
