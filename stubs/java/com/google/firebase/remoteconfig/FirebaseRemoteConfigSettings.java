// Stand-in for Firebase Remote Config's settings (firebase-config is not served by any registry
// here). The stand-in FirebaseRemoteConfig never fetches, so the fetch interval changes nothing.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        /**
         * Ignores seconds, unlike Firebase, which stores the interval.
         */
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
