// Stand-in for the Google Mobile Ads SDK's LoadAdError (play-services-ads is not served by any
// registry here): the error every stand-in load reports, since no ad is ever served.
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
