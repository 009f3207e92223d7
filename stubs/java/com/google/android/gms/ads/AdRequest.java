// Stand-in for the Google Mobile Ads SDK's AdRequest (play-services-ads is not served by any
// registry here). No ad is ever served for it, so the network extras change nothing.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
