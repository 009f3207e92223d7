/*
 * Holds compile-time flags and defaults, this build's code, and the builders for the backend's
 * endpoint URLs. Every URL getter reads RemoteConfigHelper again on each call and caches nothing,
 * so a changed server or CDN address applies to the next URL built. Paths are appended to the root
 * with no separator added, so the root must end where a path can start. For example, a root ending
 * in "/" gives ".../canali". Callers then add their own query string after the path.
 */
package config;

import android.content.pm.PackageManager;

import com.dalleren.guidatv.AppController;

import app.util.RemoteConfigHelper;

/**
 * Build flags, defaults and the backend's endpoint URLs. The URLs build on the remote-config
 * server and CDN addresses, so they follow RemoteConfigHelper. Formats: stubs/backend/FORMATS.md.
 */
public class AppConfig {

    public static final boolean DEBUG = false;
    public static final boolean PROFILE = false;
    public static final boolean beta = false;
    public static final boolean showToasts = false;

    /**
     * 1 Google Play, 2 Amazon, 3 Samsung, 4 SlideME, 5 LG, 6 Huawei, 7 Aptoide, 8 Oppo, 9 Xiaomi.
     */
    public static final int store = 1;

    /** This build's code, matched against the remote "nolog" list; set by init. */
    public static int appCode = 0;

    /**
     * This is the value the night-mode preference reads as when it was never set, as
     * ProgrammaDettaglioActivity2 does before choosing its theme.
     */
    public static final boolean NIGHT_MODE_DEFAULT = false;
    public static final boolean DEFAULT_USE_INTERNAL_BROWSER = true;
    /** "wifi", or "always" (any network); other values download no images. */
    public static final String DEFAULT_DOWNLOAD_IMAGES = "always";

    public static final int DAYS_TO_SHOW = 7;
    public static final int PURCHASE_ITEM_POSITION = 11;

    /**
     * Reads the app code (the installed version code). Called once at launch.
     */
    public static void init() {
        try {
            AppController app = AppController.getInstance();
            // If the package can't be found, appCode stays at 0 and the failure is only printed
            // when DEBUG is on.
            appCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    /** The server root: "?k=id" gives one programme, "?q=type" programmes of a type. */
    public static String getServerUrl() {
        return RemoteConfigHelper.getServerUrl();
    }

    public static String getChannelsUrl() {
        return getServerUrl() + "canali";
    }

    public static String getScheduleUrl() {
        return getServerUrl() + "palinsesto";
    }

    public static String getInondaUrl() {
        return getServerUrl() + "inonda";
    }

    public static String getAseguireUrl() {
        return getServerUrl() + "aseguire";
    }

    /** Prime time of one tab's channels. */
    public static String getProgrammesUrl() {
        return getServerUrl() + "primaserata";
    }

    /** Prime time of every channel. */
    public static String getAllTabsProgrammesUrl() {
        return getServerUrl() + "primaserata_tutti";
    }

    /** Late evening of one tab's channels. */
    public static String getAlternateTabProgrammesUrl() {
        return getServerUrl() + "secondaserata";
    }

    /** Every airing of one programme's episodes ("?id=" id_puntate). */
    public static String getProgrammeByIdUrl() {
        return getServerUrl() + "puntate";
    }

    public static String getProgramSearchUrl() {
        return getServerUrl() + "ricerca";
    }

    /** One group's channels over one day: "?canali=1,2&data=yyyy-MM-dd". */
    public static String getTimelineUrl() {
        // EpgDataAdapter goes straight on from this path with "?canali=", "&data=" and its further
        // parameters.
        return getServerUrl() + "timeline";
    }

    public static String getLogoUrl() {
        // The result ends in "/", so a logo's file name is appended directly. The night variant
        // differs only in its folder.
        return RemoteConfigHelper.getCdnUrl() + "loghi/";
    }

    public static String getNightModeLogoUrl() {
        return RemoteConfigHelper.getCdnUrl() + "loghi_notte/";
    }
}
