// Stand-in for the Google Mobile Ads SDK's RequestConfiguration (play-services-ads is not served
// by any registry here). No ad is ever served, so the test device ids change nothing.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public static class Builder {
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
