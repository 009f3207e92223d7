package app.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.GDPR;
import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.se.R;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.inmobi.sdk.InMobiSdk;

import config.AppConfig;
import app.guide.ui.CacheManager;
import logging.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chooses the ad provider and decides when banners and interstitials are shown.
 */
public class AdController {
    private static AdProvider adProvider;
    private static Random random = new Random();
    static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    // Ads
    private static boolean testMode = false;
    private AdManager adManager;

    public AdController(){
        adManager = new AdManager();
    }

    /**
     * Check if the app was first installed on the given trial date and the
     * trial period is still running.
     *
     * @param dateString the trial date, formatted as dd/MM/yyyy
     */
    private static boolean isWithinTrialDate(String dateString) {

        Date firstInstallDate = AppUtils.getFirstInstallTime(
                AppController.getInstance().getPackageManager(),
                "com.dalleren.guidatv.se");
        if (firstInstallDate == null)
            return false;
        // The install time is cut to the day so that it can equal the parsed date, which
        // dateFormat yields at local midnight.
        Date currentDateDate = AppUtils.truncateToDay(firstInstallDate);

        // get trial date
        Date trialDate;
        try {
            trialDate = dateFormat.parse(dateString);
        } catch (ParseException e) {
            return false;
        }
        if (!currentDateDate.equals(trialDate))
            return false;
        Calendar finalTrialDate = Calendar.getInstance();
        finalTrialDate.setTime(trialDate);
        finalTrialDate.add(Calendar.DAY_OF_YEAR, RemoteConfigHelper.getAppOfTheDayDays());
        // The window closes after the trial date plus the configured days, not after the install
        // time.
        if (Calendar.getInstance().after(finalTrialDate)) // after trial is terminated
            return false;
        return true;
    }

    public static AdProvider getAdProvider() {
        return adProvider;
    }


    public static void addGdprConsent(Context context) {
        GDPR gdpr = new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL);
        Chartboost.addDataUseConsent(context, gdpr);
    }

    public static void sendInMobiConsent() {
        JSONObject consentObject = new JSONObject();
        try {
            consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true);
            consentObject.put("gdpr", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        InMobiConsent.updateGDPRConsent(consentObject);
    }

    public static void hideHuaweiContainer(Activity activity){
        LinearLayout adContainer = activity.findViewById(R.id.huaweiContainer);
        if (adContainer != null)
            adContainer.setVisibility(View.GONE);
    }

    public static void chooseAdProvider() {
        // Huawei ads are used only on platform 6 with the remote flag on.
        if (AppConfig.store == 6 && RemoteConfigHelper.isHuaweiAdsEnabled())
            adProvider = AdProvider.HUAWEI;
        else {
            RemoteConfigHelper.getAppodealPercent();
            if (random.nextInt(100) < 0)
                adProvider = AdProvider.APPODEAL;
            else
                adProvider = AdProvider.ADMOB;
        }
    }

    /**
     * Check if the app is within the deferred advertisement period.
     *
     * @return <b>true</b> if the app shows ad, <b>false</b> otherwise.
     */
    public static boolean shouldShowBanner(String name) {
        boolean showAds = false;
        // Premium users never see ads.
        if (CacheManager.getInstance(AppController.getInstance()).isPremium())
            return showAds;
        Date currentDate = new Date();
        Date firstDate;
        try {
            firstDate = dateFormat.parse("01/01/2016");
        } catch (ParseException e1) {
            return true;
        }
        // The grace period starts at the last update and lasts the configured number of days.
        // Without an update time, it starts now.
        Date lastBuildTime = AppUtils.getLastUpdateTime(
                AppController.getInstance().getPackageManager(),
                "com.dalleren.guidatv.se");
        if (null == lastBuildTime) //se non disponibile la data installazione, uso data corrente
            lastBuildTime = new Date();
        Calendar end = Calendar.getInstance();
        end.setTime(lastBuildTime);
        end.add(Calendar.DAY_OF_YEAR, RemoteConfigHelper.getBannerDays());
        Date twoWeeksDate = end.getTime();
        if (currentDate.after(firstDate)) {
            // Once the grace period has passed, banners are shown regardless of the per-placement
            // flag or the trial.
            if (currentDate.after(twoWeeksDate))
                return true;
            if (RemoteConfigHelper.isAdEnabled(name)) {
                boolean withinTrialDate = isWithinTrialDate(RemoteConfigHelper.getAppOfTheDayDate());
                if (!withinTrialDate)
                    showAds = true;
            }
        } else
            showAds = false;
        return showAds;
    }

    /**
     * Check if the app is within the deferred advertisement period and if within
     * trial date.
     *
     * @return <b>true</b> if the app shows ad, <b>false</b> otherwise.
     */
    public static boolean shouldShowInterstitial(String name) {
        boolean showAds = false;
        if (CacheManager.getInstance(AppController.getInstance()).isPremium())
            return showAds;
        Date currentDate = new Date();
        Date firstDate;
        try {
            firstDate = dateFormat.parse("01/01/2016");
        } catch (ParseException e1) {
            return true;
        }
        Date lastBuildTime = AppUtils.getLastUpdateTime(
                AppController.getInstance().getPackageManager(),
                "com.dalleren.guidatv.se");
        if (null == lastBuildTime) //se non disponibile la data installazione, uso data corrente
            lastBuildTime = new Date();
        Calendar end = Calendar.getInstance();
        end.setTime(lastBuildTime);
        end.add(Calendar.DAY_OF_YEAR, RemoteConfigHelper.getBannerDays());
        Date twoWeeksDate = end.getTime();
        if (currentDate.after(firstDate)) {
            if (currentDate.after(twoWeeksDate))
                return true;
            // Inside the grace period, an enabled placement outside the trial shows with a chance
            // of 1 in max, e.g. 25% for max 4. max must be positive, or nextInt throws.
            if (RemoteConfigHelper.isAdEnabledFor(name)) {
                boolean withinTrialDate = isWithinTrialDate(RemoteConfigHelper.getAppOfTheDayDate());
                if (withinTrialDate)
                    return false;
                int max = RemoteConfigHelper.getAdsRandomValue(name);
                if (random.nextInt(max) == 0)
                    showAds = true;
            }
        } else
            showAds = false;
        return showAds;
    }

    public void pauseAds() {
        adManager.pauseAds();
    }

    public void onActivityStopped(Activity activity) {
        adManager.pauseAds();
    }


    public void loadInterstitial(Context context) {
        if (CacheManager.getInstance(AppController.getInstance()).isPremium())
            return;
        if (!AppConfig.DEBUG && !RemoteConfigHelper.isInterstitialEnabled())
            return;
        if (adProvider == AdProvider.ADMOB)
            adManager.loadInterstitial(context, testMode);
    }

    /**
     * It chooses the ad provider and, for AdMob, initializes the ads and loads
     * the interstitial.
     *
     * @param activity the calling activity
     */
    public void initAds(Activity activity) {
        // Premium returns before a provider is chosen. The AdMob-only paths then do nothing unless
        // a provider was set earlier.
        if (CacheManager.getInstance(AppController.getInstance()).isPremium())
            return;
        long fStamp = 0;
        if (AppConfig.DEBUG)
            fStamp = System.nanoTime();
        AdController.chooseAdProvider();
        if (getAdProvider() == AdProvider.ADMOB) {
            // Consents are registered before AdManager.initAds runs.
            sendInMobiConsent();
            addGdprConsent(AppController.getInstance());
            AdManager.initAds(AppController.getInstance());
            if (AppConfig.DEBUG) {
                Log.d("Iniz. Main AdMob", Long.toString((System.nanoTime() - fStamp) / 1000000) + " ms");
                fStamp = System.nanoTime();
            }
            // The interstitial is loaded with the application context, not the activity.
            loadInterstitial(AppController.getInstance()); //use non activity context
            if (AppConfig.DEBUG)
                Log.d("Iniz. Main Interst.", Long.toString((System.nanoTime() - fStamp) / 1000000) + " ms");
        }
    }

    /**
     * It shows an AdMob banner if ads must be shown, otherwise it hides the container.
     *
     * @param activity      the calling activity
     * @param adContainer   the container that the banner will fill complete
     * @param name          the ad placement name
     */
    public void showBanner(Activity activity, LinearLayout adContainer, String name) {
        Logger.log("loadAd sub");

        if (adContainer == null)
            return;
        if (shouldShowBanner(name)) {
            Logger.log("showBanner " + adProvider);
            if (adProvider == AdProvider.ADMOB) {
                // The Huawei container is hidden in both branches. A banner that should show under
                // another provider leaves adContainer untouched.
                hideHuaweiContainer(activity);
                adManager.showBanner(activity, adContainer, name, testMode);
            }
        } else {
            adContainer.setVisibility(View.GONE);
            Logger.log("hide Banner container " + adProvider);
            hideHuaweiContainer(activity);
        }
    }

    /**
     * It shows a simple inline banner in the given container
     *
     * @param context       the calling context
     * @param adContainer   the banner container
     */
    public void showDetailBanner(Context context, LinearLayout adContainer) {
        if (adContainer == null)
            return;
        // The detail banner uses the interstitial gate. In debug builds it always loads when the
        // provider is AdMob.
        if (!AppConfig.DEBUG && !shouldShowInterstitial("programmadettaglio_rett"))
            adContainer.setVisibility(View.GONE);
        else if (adProvider == AdProvider.ADMOB)
            adManager.loadInlineBanner(context, adContainer, testMode);
        else
            adContainer.setVisibility(View.GONE);
    }

    public void resumeAds() { adManager.resumeAds(); }

    public void destroyAds() { adManager.destroyAds(); }

    /**
     * It shows, if it must be shown, an AdMob interstitial ad
     *
     * @param activity    the calling activity
     */
    public void showInterstitial(Activity activity) {
        if (AppConfig.DEBUG || RemoteConfigHelper.isInterstitialEnabled()) {
            Logger.TaggedLogger logger = Logger.tag("BannerBiz");
            logger.log("showInterstitial called");
            Random rnd = new Random();
            // One call in getInterstitialRandom() shows the interstitial. Debug forces 0, so every
            // call shows it.
            int rndValue = rnd.nextInt(RemoteConfigHelper.getInterstitialRandom());
            if (AppConfig.DEBUG)
                rndValue = 0;
            if (adProvider == AdProvider.ADMOB) {
                if (rndValue == 0)
                    adManager.showInterstitial(activity);
            }
        }
    }

    public enum AdProvider {
        ADMOB,
        APPODEAL,
        HUAWEI
    }
}
