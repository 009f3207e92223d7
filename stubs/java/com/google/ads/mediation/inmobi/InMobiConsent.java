// Stand-in for the InMobi mediation adapter's InMobiConsent (com.google.ads.mediation:inmobi, not
// served by any registry here). It keeps the GDPR consent object it is given; no ad is served.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public class InMobiConsent {
    private static JSONObject consentObject;

    public static void updateGDPRConsent(JSONObject consent) {
        consentObject = consent;
    }
}
