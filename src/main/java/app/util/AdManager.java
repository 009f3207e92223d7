/*
 * Creates, loads and manages Google Mobile Ads views: an anchored adaptive banner, an inline
 * adaptive banner and one interstitial. The static initAds sets the test-device configuration and
 * starts the SDK. The instance methods each build an AdView, attach it to a caller-supplied
 * LinearLayout and load a request, optionally marked for non-personalized ads. The bannerAd and
 * inlineAd fields are shared by pauseAds, resumeAds and destroyAds, which the host calls from the
 * matching lifecycle callbacks. The interstitial is loaded ahead of time by loadInterstitial and
 * consumed once by showInterstitial.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalleren.guidatv.se.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdManager {

    /**
     * Set by showBanner; each call replaces the reference, so only the most recent banner is
     * paused, resumed or destroyed by this class.
     */
    private AdView bannerAd;
    /**
     * Set by loadInlineBanner and, like bannerAd, replaced on each call.
     */
    private AdView inlineAd;
    /**
     * Null until a load succeeds, and null again after a failed load or after showInterstitial has
     * shown it.
     */
    private InterstitialAd interstitialAd;

    /**
     * Converts the display width from pixels to dp, which the adaptive size API expects; e.g. 1080
     * px at density 2.75 gives 392 dp. The SDK then picks a height for that width in the current
     * orientation.
     */
    private AdSize getAdaptiveBannerSize(Activity activity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display activeDisplay = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        activeDisplay.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * The string "inonda" in any case selects a separate unit, and every other value selects the
     * default unit; a null argument throws NullPointerException.
     */
    private String getBannerUnitId(String marginBanner) {
        String id = null;
        if (marginBanner.equalsIgnoreCase("inonda")) {
            id = "YOUR_ADMOB_BANNER_INONDA_UNIT_ID";
        } else {
            id = "YOUR_ADMOB_BANNER_UNIT_ID";
        }
        return id;
    }

    /**
     * The argument is ignored; the same inline unit id is returned for every input.
     */
    private String getInlineUnitId(String marginBanner) {
        String id = null;
        id = "YOUR_ADMOB_INLINE_UNIT_ID";
        return id;
    }

    private String getInterstitialUnitId() {
        String id = null;
        id = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
        return id;
    }

    /**
     * Should run before any ad request so the test-device list applies to it. It registers the
     * listed devices as test devices, starts the SDK, and once initialization completes logs each
     * mediation adapter's description and latency.
     */
    public static void initAds(Context ctx) {
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("1DB3A45E9D1AFB7137014447D4D85429");
        testDeviceIds.add("777C74D450F430A5A35B16B4BBC0A5B1");
        testDeviceIds.add("76A8CFD4462A64D70757C0F1D426EC0A");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(ctx, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Logger.info(
                            String.format(
                                    "Mediation Adapter name: %s, Description: %s, Latency: %d",
                                    adapterClass, status.getDescription(), status.getLatency()));
                }
            }
        });
    }

    /**
     * Releases both views but keeps the field references, so new views must be created before
     * loading again.
     */
    public void destroyAds() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (inlineAd != null) {
            inlineAd.destroy();
        }
    }

    /**
     * Loading is asynchronous and the ad arrives later in the callback, so calling
     * showInterstitial right after this usually finds nothing and only logs. If a second call is
     * made while one is pending, whichever callback arrives last decides the field.
     */
    public void loadInterstitial(Context ctx, boolean onlyNonPersonalizedAds) {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (onlyNonPersonalizedAds) {
            Bundle extras = new Bundle();
            // The "npa" extra set to "1" on the AdMob adapter requests non-personalized ads; both
            // banner methods use the same pattern.
            extras.putString("npa", "1");

            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        AdRequest adRequest = adRequestBuilder.build();
        InterstitialAd.load(ctx, getInterstitialUnitId(), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The interstitialAd reference will be null until
                // an ad is loaded.
                AdManager.this.interstitialAd = interstitialAd;
                Log.i("BannerBiz", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("BannerBiz", loadAdError.getMessage());
                // This clears the outer field, so a previously loaded ad that was never shown is
                // dropped as well.
                interstitialAd = null;
            }
        });
    }

    /**
     * Width is the screen width in dp minus 32; e.g. 411 dp becomes 379 dp. The inline adaptive
     * size then chooses a height for that width in the current orientation.
     */
    public void loadInlineBanner(Context context, LinearLayout adContainer, boolean onlyNonPersonalizedAds) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        adWidth = adWidth - 32;
        Logger.tag("BannerBiz").log("adWidth: " + adWidth);
        final int finalAdWidth = adWidth;
        AdSize adSize = AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, finalAdWidth);

        inlineAd = new AdView(context);
        inlineAd.setAdSize(adSize);

        // Load failures are ignored, and the view stays in the container with no content.
        inlineAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }
        });

        // The argument passed here has no effect on the id returned.
        String adUnitId = getInlineUnitId("se");
        inlineAd.setAdUnitId(adUnitId);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (onlyNonPersonalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        // The view is added before loading, and any exception from loadAd is swallowed, which
        // leaves an empty view in the container.
        adContainer.addView(inlineAd);
        try {
            inlineAd.loadAd(adRequestBuilder.build());
        } catch (Exception e) {
        }
    }

    /**
     * Returns at once when adContainer is null. Otherwise it adds a new banner to the container,
     * resizes the container to fit the banner, and then starts the load. Views already in the
     * container are not removed.
     */
    public void showBanner(Activity iActivity, LinearLayout adContainer, String marginBanner, boolean onlyNonPersonalizedAds) {
        if (adContainer == null)
            return;

        bannerAd = new AdView(iActivity);

        String id = getBannerUnitId(marginBanner);
        bannerAd.setAdUnitId(id);
        adContainer.addView(bannerAd);

        AdRequest.Builder tempAdRequestBuilder = new AdRequest.Builder();
        if (onlyNonPersonalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            tempAdRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        final AdRequest tempAdRequest = tempAdRequestBuilder.build();

        // The size must be set on the view before loadAd, and it is computed from this activity's
        // display.
        AdSize adSize = getAdaptiveBannerSize(iActivity);
        bannerAd.setAdSize(adSize);

        // aggiusto dinamicamente l'altezza dell'adcontainer
        int topSpacingMargin = (int) iActivity.getResources().getDimension(R.dimen.banner_top_space);
        ViewGroup.LayoutParams layoutParams = adContainer.getLayoutParams();
        // The container height becomes the ad's pixel height plus the banner_top_space dimension;
        // e.g. a 50 dp ad at density 3 is 150 px, plus a 24 px margin gives 174 px. This reserves
        // the space before the ad arrives.
        layoutParams.height = adSize.getHeightInPixels(iActivity) + topSpacingMargin;
        adContainer.setLayoutParams(layoutParams);

        // Start loading the ad in the background.
        bannerAd.loadAd(tempAdRequest);
    }

    /**
     * Pauses the views that exist; pair it with resumeAds in the host's onPause and onResume.
     */
    public void pauseAds() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        if (inlineAd != null) {
            inlineAd.pause();
        }
    }

    public void resumeAds() {
        if (bannerAd != null) {
            bannerAd.resume();
        }
        if (inlineAd != null) {
            inlineAd.resume();
        }
    }

    /**
     * Shows the ad only if one has loaded. The field is cleared right after, so loadInterstitial
     * must be called again before the next show.
     */
    public void showInterstitial(Activity iActivity) {
        if (interstitialAd != null) {
            interstitialAd.show(iActivity);
            // An interstitial shows once.
            interstitialAd = null;
        } else {
            Logger.tag("BannerBiz").log("Admob - The interstitial wasn't loaded yet.");
        }
    }
}
