// Stand-in for the Google Mobile Ads SDK's AdMobAdapter (play-services-ads is not served by any
// registry here). Only its class is named, as the key of an ad request's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
