/*
 * Reads app settings from Firebase Remote Config through static getters. Each getter first calls
 * initConfig when no instance is held, then reads one key, most of them prefixed "se_". initConfig
 * sets a one-hour minimum fetch interval, loads defaults from R.xml.remote_config_defaults and
 * starts fetchAndActivate in the background. The fetch does not block, so reads made before it
 * completes return the defaults or values activated earlier. isLoggingAllowed combines two of
 * these values with the install date.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.se.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import config.AppConfig;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RemoteConfigHelper {

    /**
     * Shared by every getter and set only in initConfig.
     */
    private static FirebaseRemoteConfig remoteConfig;

    public static boolean isAdEnabled(String adNetwork) {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        // Unlike the getters below, this key has no "se_" prefix: network "x" reads "ads_x".
        return remoteConfig.getBoolean("ads_" + adNetwork);
    }

    public static boolean isHuaweiAdsEnabled() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        return remoteConfig.getBoolean("se".toLowerCase() + "_ads_huawei");
    }

    public static boolean isAdEnabledFor(String adNetwork) {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        // For network "x" the key is "se_ads_x".
        return remoteConfig.getBoolean("se".toLowerCase() + "_ads_" + adNetwork);
    }

    public static int getAdsRandomValue(String network) {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        // Reads "se_ads_<network>_rnd"; the cast from long to int keeps only the low 32 bits.
        return (int) remoteConfig.getLong("se".toLowerCase() + "_ads_" + network + "_rnd");
    }

    public static boolean isInterstitialEnabled() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        return remoteConfig.getBoolean("se".toLowerCase() + "_ads_interstitial");
    }

    public static int getInterstitialRandom() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        return (int) remoteConfig.getLong("se".toLowerCase() + "_ads_interstitial_rnd");
    }

    public static int getBannerDays() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        return (int) remoteConfig.getLong("allBannersDays");
    }

    public static String getAppOfTheDayDate() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        return remoteConfig.getString("appOfTheDay_date");
    }

    public static int getAppOfTheDayDays() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        return (int) remoteConfig.getLong("appOfTheDay_days");
    }

    public static int getAppodealPercent() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        return (int) remoteConfig.getLong("se".toLowerCase() + "_appodeal_perc");
    }

    public static boolean isConsentResetEnabled() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        return remoteConfig.getBoolean("se".toLowerCase() + "_consent_f_reset");
    }

    public static int getConsentResetRandom() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        return (int) remoteConfig.getLong("se".toLowerCase() + "_consent_f_reset_rnd");
    }

    public static boolean isIapEnabled() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        return remoteConfig.getBoolean("se".toLowerCase() + "_enable_iap");
    }

    private static void fetchRemoteConfig() {
        // Only logs the outcome and tells no getter; new values show up on the next read after
        // activation. updated is true when this call activated fetched values.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(new OnCompleteListener<Boolean>() {
               @Override
               public void onComplete(Task<Boolean> task) {
                   if (task.isSuccessful()) {
                       boolean updated = task.getResult();
                       Log.d("RemoteConfigBiz", "Fetch Succeeded");

                       Log.d("RemoteConfigBiz", "Config params updated: " + updated);
                   }
                   else {
                       Log.d("RemoteConfigBiz", "Fetch failed");
                   }
               }
           });
    }

    public static long getForceClearCacheTime() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        return remoteConfig.getLong("force_clear_cache");
    }

    public static void initConfig(Context context) {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        fetchRemoteConfig();
    }

    public static String getServerUrl() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        return remoteConfig.getString("se".toLowerCase() + "_server");
    }

    public static String getCdnUrl() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        return remoteConfig.getString("se".toLowerCase() + "_server_cdn");
    }

    /**
     * Whether channel logos and programme images may be shown (the "nolog" keys: no logo). If this
     * app's code appears in the "|"-separated list, they are hidden for noLogDays after the install
     * day, and for good if that value is -1 or the install time is unknown. Otherwise they show.
     */
    public static boolean isLoggingAllowed() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        String s = remoteConfig.getString("se".toLowerCase() + "_nolog_st");
        // split takes a regex, so the bar is escaped. An empty setting yields [""], which never
        // matches the app code.
        List<String> items = Arrays.asList(s.split("\\|"));
        if (items.contains(Integer.toString(AppConfig.appCode))) {
            int logDays = getNoLogDays();
            if (logDays == -1)
                return false;
            else {
                Date d = AppUtils.getFirstInstallTime(AppController.getInstance().getPackageManager(), "com.dalleren.guidatv.se");
                if (d == null)
                    return false;
                d = AppUtils.truncateToDay(d);
                Calendar dateTarget = Calendar.getInstance();
                dateTarget.setTime(d);
                // The day count starts from midnight of the install day. With 7 days, an install
                // at 14:00 shows them strictly after midnight seven days later.
                dateTarget.add(Calendar.DAY_OF_YEAR, getNoLogDays());
                Calendar dateNow = Calendar.getInstance();
                // Strictly after, so at exactly the target instant they stay hidden.
                return dateNow.after(dateTarget);
            }
        }
        return true;
    }

    public static int getNoLogDays() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        // Also read by isLoggingAllowed, where -1 means no end date.
        return (int) remoteConfig.getLong("se".toLowerCase() + "_nolog_d");
    }

    public static boolean isShowLcn() {
        if (remoteConfig == null)
            RemoteConfigHelper.initConfig(AppController.getInstance());
        return remoteConfig.getBoolean("se".toLowerCase() + "_show_lcn");
    }
}
