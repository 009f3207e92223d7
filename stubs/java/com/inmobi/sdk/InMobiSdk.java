// Stand-in for the InMobi SDK's InMobiSdk (com.inmobi.monetization:inmobi-ads, not served by any
// registry here): only the GDPR consent key that the consent object is built with.
package com.inmobi.sdk;

public final class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";
}
