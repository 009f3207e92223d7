/*
 * Sends Firebase Analytics events and user properties for the app through static methods that
 * share one FirebaseAnalytics instance. Each logging method creates that instance on first use
 * from the AppController application instance, and creating it also writes the user properties, so
 * they are set before the first event is logged. The user properties come from default
 * SharedPreferences, the AppConfig store code, the CacheManager subscription state and AdsConsent.
 * Several methods send the same select_content event and differ only in the content_type value
 * they put in the bundle.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dalleren.guidatv.AppController;
import com.google.firebase.analytics.FirebaseAnalytics;

import config.AppConfig;
import app.guide.ui.CacheManager;

public class AnalyticsTracker {
    /**
     * Shared by every method and null until initAnalytics runs; each logging method checks it
     * first and initialises it lazily.
     */
    private static FirebaseAnalytics analytics;

    /**
     * Holds no state; every method is static, so callers never need an instance.
     */
    public AnalyticsTracker() {

    }

    /**
     * Sends consent_can_show_ads with can_show_ads set to "1" when consentRead is true and "0"
     * otherwise.
     */
    public static void logAdsConsent(boolean consentRead) {
        // On the first call in a process this also writes all user properties through
        // initAnalytics before the event below is logged.
        if (analytics == null) {
            AnalyticsTracker.initAnalytics(AppController.getInstance());
        }
        Bundle bundle = new Bundle();
        if (consentRead) {
            bundle.putString("can_show_ads", "1");
        }
        else {
            bundle.putString("can_show_ads", "0");
        }
        analytics.logEvent("consent_can_show_ads", bundle);
    }

    /**
     * Sends a deep_link event whose only parameter, link, is the string passed in, unchanged.
     */
    public static void logDeepLink(String link) {
        if (analytics == null) {
            AnalyticsTracker.initAnalytics(AppController.getInstance());
        }
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        analytics.logEvent("deep_link", bundle);
    }

    /**
     * Sends select_content with content_type error; id and name go under item_id and item_name as
     * given.
     */
    public static void logContentError(String id, String name) {
        if (analytics == null) {
            AnalyticsTracker.initAnalytics(AppController.getInstance());
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "error");
        bundle.putString("item_id", id);
        bundle.putString("item_name", name);
        analytics.logEvent("select_content", bundle);
    }

    /**
     * Writes the user properties as fixed strings read from default SharedPreferences, the store
     * code, the subscription state and ad consent; the context is used for preferences, consent
     * and initialisation, while the subscription check uses the application instance.
     */
    public static void setUserProperties(Context context) {
        // If nothing is initialised yet, initAnalytics sets the field and calls back into this
        // method, which then finds it set and writes every property; control then returns here and
        // the same properties are written a second time.
        if (analytics == null) {
            AnalyticsTracker.initAnalytics(context);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is inverted: hiding turned on gives sky "0", and the default false gives
        // "1".
        if (prefs.getBoolean("pref_key_hide_sky", false))
            analytics.setUserProperty("sky", "0");
        else
            analytics.setUserProperty("sky", "1");

        // The fallback is AppConfig.NIGHT_MODE_DEFAULT; true maps to tema "nero", false to
        // "bianco".
        if (prefs.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT))
            analytics.setUserProperty("tema", "nero");
        else
            analytics.setUserProperty("tema", "bianco");

        // The stored string is sent as it stands, falling back to
        // AppConfig.DEFAULT_DOWNLOAD_IMAGES when the key is absent.
        String download_immagini = prefs.getString("pref_download_immagini", AppConfig.DEFAULT_DOWNLOAD_IMAGES);
        analytics.setUserProperty("download_immagini", download_immagini);

        if (prefs.getBoolean("pref_key_use_internal_browser", AppConfig.DEFAULT_USE_INTERNAL_BROWSER))
            analytics.setUserProperty("browser_interno", "1");
        else
            analytics.setUserProperty("browser_interno", "0");

        // For a store code outside 1 to 9, no market property is set.
        switch (AppConfig.store) {
            // Google Play - Samsung - Slideme - Amazon - LG - Huawei - Aptoide - Oppo - Xiaomi
            case 1: {
                // Store code 1 gives market "googleplay"; codes 1 to 9 each map to the single name
                // written in their case.
                analytics.setUserProperty("market", "googleplay");
                break;
            }
            case 2: {
                analytics.setUserProperty("market", "amazon");
                break;
            }
            case 3: {
                analytics.setUserProperty("market", "samsung");
                break;
            }
            case 4: {
                analytics.setUserProperty("market", "slideme");
                break;
            }
            case 5: {
                analytics.setUserProperty("market", "lg");
                break;
            }
            case 6: {
                analytics.setUserProperty("market", "huawei");
                break;
            }
            case 7: {
                analytics.setUserProperty("market", "aptoide");
                break;
            }
            case 8: {
                analytics.setUserProperty("market", "oppo");
                break;
            }
            case 9: {
                analytics.setUserProperty("market", "xiaomi");
                break;
            }
        }

        // abbonamento
        CacheManager cm = CacheManager.getInstance(AppController.getInstance());
        // Read from the CacheManager singleton each time, so calling this again updates the
        // property after the subscription changes.
        if (cm.hasSubscription())
            analytics.setUserProperty("subscription", "1");
        else
            analytics.setUserProperty("subscription", "0");

        // permesso annunci
        if (AdsConsent.canShowAds(context))
            analytics.setUserProperty("consent_can_show_ads", "1");
        else
            analytics.setUserProperty("consent_can_show_ads", "0");

    }


    /**
     * Assigns the field before calling setUserProperties; in that order the null check there sees
     * a value and does not call back into this method without end. Calling it again fetches the
     * instance again and rewrites every property.
     */
    public static void initAnalytics(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);

        AnalyticsTracker.setUserProperties(context);
    }

    /**
     * Logs the caller's bundle twice, first as campaign_details and then as app_open; the bundle's
     * contents are up to the caller.
     */
    public static void logAppOpen(Bundle bundle) {
        if (analytics == null) {
            AnalyticsTracker.initAnalytics(AppController.getInstance());
        }
        analytics.logEvent("campaign_details", bundle);
        analytics.logEvent("app_open", bundle);
    }

    /**
     * Maps the store code to the same names used for the market user property and sends them as
     * the name parameter of a market event.
     */
    public static void logMarket() {
        if (analytics == null) {
            AnalyticsTracker.initAnalytics(AppController.getInstance());
        }
        // Stays empty for a store code outside 1 to 9, so the event is sent with an empty name.
        String m = "";
        switch (AppConfig.store) {
            // Google Play - Samsung - Slideme - Amazon - LG - Huawei - Aptoide - Oppo - Xiaomi
            case 1: {
                m = "googleplay";
                break;
            }
            case 2: {
                m = "amazon";
                break;
            }
            case 3: {
                m = "samsung";
                break;
            }
            case 4: {
                m = "slideme";
                break;
            }
            case 5: {
                m = "lg";
                break;
            }
            case 6: {
                m = "huawei";
                break;
            }
            case 7: {
                m = "aptoide";
                break;
            }
            case 8: {
                m = "oppo";
                break;
            }
            case 9: {
                m = "xiaomi";
                break;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("name", m);
        analytics.logEvent("market", bundle);
    }

    /**
     * Same select_content event as the other content methods, with content_type security.
     */
    public static void logSecurityContent(String id, String name) {
        if (analytics == null) {
            AnalyticsTracker.initAnalytics(AppController.getInstance());
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "security");
        bundle.putString("item_id", id);
        bundle.putString("item_name", name);
        analytics.logEvent("select_content", bundle);
    }

    /**
     * Used by the rating dialog to record views and button presses, with content_type action.
     */
    public static void logActionContent(String id, String name) {
        if (analytics == null) {
            AnalyticsTracker.initAnalytics(AppController.getInstance());
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "action");
        bundle.putString("item_id", id);
        bundle.putString("item_name", name);
        analytics.logEvent("select_content", bundle);
    }

    /**
     * Sends canale_palinsesto with the channel name under canale_nome.
     */
    public static void logChannel(String name) {
        if (analytics == null) {
            AnalyticsTracker.initAnalytics(AppController.getInstance());
        }
        Bundle bundle = new Bundle();
        bundle.putString("canale_nome", name);
        analytics.logEvent("canale_palinsesto", bundle);
    }

    /**
     * Sends canale_palinsesto_gruppo with the group id under gruppo_tab.
     */
    public static void logChannelGroup(String groupId) {
        if (analytics == null) {
            AnalyticsTracker.initAnalytics(AppController.getInstance());
        }
        Bundle bundle = new Bundle();
        bundle.putString("gruppo_tab", groupId);
        analytics.logEvent("canale_palinsesto_gruppo", bundle);
    }

    /**
     * Same select_content event, with content_type link.
     */
    public static void logLinkContent(String id, String name) {
        if (analytics == null) {
            AnalyticsTracker.initAnalytics(AppController.getInstance());
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "link");
        bundle.putString("item_id", id);
        bundle.putString("item_name", name);
        analytics.logEvent("select_content", bundle);
    }

    /**
     * Sends a menu event with one parameter, menu_name, filled from menuId.
     */
    public static void logMenu(String menuId, String menuName) {
        if (analytics == null) {
            AnalyticsTracker.initAnalytics(AppController.getInstance());
        }
        Bundle bundle = new Bundle();
        bundle.putString("menu_name", menuId);
        analytics.logEvent("menu", bundle);
    }

    /**
     * Sends programma_dettaglio with the given name under canale_nome.
     */
    public static void logProgrammeDetail(String name) {
        if (analytics == null) {
            AnalyticsTracker.initAnalytics(AppController.getInstance());
        }
        Bundle bundle = new Bundle();
        bundle.putString("canale_nome", name);
        analytics.logEvent("programma_dettaglio", bundle);
    }

    /**
     * itemId is sent under content_type and text under item_id of the share event.
     */
    public static void logShare(String itemId, String text) {
        if (analytics == null) {
            AnalyticsTracker.initAnalytics(AppController.getInstance());
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_type", itemId);
        bundle.putString("item_id", text);
        analytics.logEvent("share", bundle);
    }
}
