/*
 * Decides from the stored TCF strings whether ads may be shown. Every check reads one character of
 * a preference string through hasBit, where position n is the n-th character and '1' means
 * granted.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the IAB TCF v2 consent that the consent form stores in the default preferences.
 */
public class AdsConsent {

    /**
     * A 1-based position in the vendor consent string and the vendor legitimate-interest string.
     */
    private static final int GOOGLE_VENDOR_ID = 755;

    /**
     * True outside the GDPR. Under it: consent to purpose 1, and consent or legitimate interest
     * for purposes 2, 7, 9 and 10, each with Google as vendor.
     */
    public static boolean canShowAds(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, so when no consent state is stored the device counts as
        // outside the GDPR.
        if (prefs.getInt("IABTCF_gdprApplies", 0) != 1)
            return true;
        String purposeConsent = prefs.getString("IABTCF_PurposeConsents", "");
        String purposeLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "");
        boolean vendorConsent = hasBit(prefs.getString("IABTCF_VendorConsents", ""), GOOGLE_VENDOR_ID);
        boolean vendorLI = hasBit(prefs.getString("IABTCF_VendorLegitimateInterests", ""), GOOGLE_VENDOR_ID);
        // For purpose 1 only consent counts; legitimate interest is not accepted there.
        if (!(vendorConsent && hasBit(purposeConsent, 1)))
            return false;
        for (int purpose : new int[]{2, 7, 9, 10}) {
            // Example: vendor consent is granted but purpose 7 consent is '0'; the check still
            // passes when vendor LI and purpose-LI bit 7 are both '1'.
            if (!((vendorConsent && hasBit(purposeConsent, purpose)) || (vendorLI && hasBit(purposeLI, purpose))))
                return false;
        }
        return true;
    }

    private static boolean hasBit(String bits, int position) {
        // A string shorter than the position, including the empty default, counts as not set. For
        // example, "1101" at position 3 is '0', so the result is false.
        return bits.length() >= position && bits.charAt(position - 1) == '1';
    }
}
