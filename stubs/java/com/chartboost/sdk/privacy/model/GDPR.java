// Stand-in for the Chartboost SDK's GDPR data-use consent (not served by any registry here).
package com.chartboost.sdk.privacy.model;

public class GDPR {
    private final GDPR_CONSENT consent;

    public GDPR(GDPR_CONSENT consent) {
        this.consent = consent;
    }

    public enum GDPR_CONSENT {
        BEHAVIORAL
    }
}
