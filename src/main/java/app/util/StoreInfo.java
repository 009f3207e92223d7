/*
 * Maps the build's store code to a display name through a switch. Any code without its own case,
 * such as 1 or 0, gives the default name.
 */
package app.util;

import config.AppConfig;

/**
 * Name of the store this build is published in, from AppConfig.store (the codes InfoActivity,
 * RateDialog and AnalyticsTracker list).
 */
public class StoreInfo {

    public static String getStoreName() {
        switch (AppConfig.store) {
            case 2: return "Amazon";
            case 3: return "Samsung";
            case 4: return "SlideME";
            case 5: return "LG";
            case 6: return "Huawei";
            case 7: return "Aptoide";
            case 8: return "Oppo";
            case 9: return "Xiaomi";
            default: return "Google Play";
        }
    }
}
