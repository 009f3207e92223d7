// Stand-in for the Chartboost SDK's Chartboost (not served by any registry here). It keeps the
// data-use consent it is given; no ad is served.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.privacy.model.GDPR;

public class Chartboost {
    private static GDPR dataUseConsent;

    public static void addDataUseConsent(Context context, GDPR consent) {
        dataUseConsent = consent;
    }
}
