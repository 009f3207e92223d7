/*
 * Checks when banners and interstitials are allowed, that the main screen builds or hides its
 * banner, which analytics values are set at launch, and when logging is blocked for listed build
 * codes. The given helper fakes the package's update and install times and loads remote-config
 * values as defaults. The After method restores the unpaid state and the XML defaults, so no test
 * sees another test's settings. Premium is switched with setPaidForTest.
 */
package com.dalleren.guidatv;

import static app.util.AdController.shouldShowBanner;
import static app.util.AdController.shouldShowInterstitial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.LinearLayout;

import com.dalleren.guidatv.se.R;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.guide.ui.CacheManager;
import app.util.RemoteConfigHelper;
import config.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The banner and interstitial gates, the banner on a screen, analytics at launch, isLoggingAllowed. */
public class AdRulesTest extends BackendTest {

    /**
     * One day in milliseconds, 86,400,000; multiplying it by a day count gives a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** The app's update and install times, days ago; then the remote values (none: the XML defaults). */
    private static void given(int updatedDaysAgo, int installedDaysAgo, Object... remote) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Times are set relative to now. For example, 4 gives a lastUpdateTime 345,600,000 ms
        // before the current time.
        info.lastUpdateTime = System.currentTimeMillis() - updatedDaysAgo * DAY;
        info.firstInstallTime = System.currentTimeMillis() - installedDaysAgo * DAY;
        RemoteConfigHelper.getBannerDays(); // set up from the XML defaults first
        if (remote.length == 0)
            return;
        Map<String, Object> values = new HashMap<>();
        // The remote arguments are read as key and value pairs: index 0 is a key, index 1 its
        // value, and so on.
        for (int i = 0; i < remote.length; i += 2)
            values.put((String) remote[i], remote[i + 1]);
        // These go in as defaults rather than fetched values, and remote-config getters return
        // defaults when nothing has been fetched, so no fetch is needed.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
    }

    @After
    public void unpaidWithDefaults() {
        CacheManager.getInstance(RuntimeEnvironment.getApplication()).setPaidForTest(false, false);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
    }

    @Test
    public void mainScreenShowsTheBannerOrHidesItsContainer() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen's next intent is reused to build MainActivity twice, first unpaid and
        // then paid.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();

        given(4, 10); // past the default 3 days after the update: banners always
        LinearLayout ad = Robolectric.buildActivity(MainActivity.class, next).setup().get().findViewById(R.id.adMobView);
        assertTrue(ad.isShown());
        assertTrue(ad.getChildAt(0) instanceof AdView);
        // The defaults resource: logos allowed, channel numbers shown, a positive interstitial chance.
        assertTrue(RemoteConfigHelper.isLoggingAllowed() && RemoteConfigHelper.isShowLcn() && RemoteConfigHelper.getInterstitialRandom() > 0);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(splash);
        assertEquals("googleplay", analytics.getUserProperties().get("market"));
        assertEquals("0", analytics.getUserProperties().get("subscription"));
        // Launch also logs a "market" event whose name parameter matches the market user property.
        assertTrue(analytics.getLoggedEvents().stream().anyMatch(e -> e.first.equals("market")
                && "googleplay".equals(e.second.getString("name"))));

        CacheManager.getInstance(splash).setPaidForTest(true, false);
        ad = Robolectric.buildActivity(MainActivity.class, next).setup().get().findViewById(R.id.adMobView);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(0, ad.getChildCount());
    }

    @Test
    public void gatesFollowPremiumGraceDaysPlacementAndTrial() {
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // allBannersDays 3 sets the grace period after an update. The app-of-the-day date is today
        // with 3 days, so an install today falls inside the trial. se_ads_on_rnd 1 makes the
        // interstitial chance certain.
        Object[] remote = {"allBannersDays", 3, "appOfTheDay_date", today, "appOfTheDay_days", 3,
                "ads_on", true, "ads_off", false, "se_ads_on", true, "se_ads_on_rnd", 1, "se_ads_off", false};
        // Inside the grace days, installed before the app-of-the-day date: the placement decides.
        given(1, 10, remote);
        // Updated 1 day ago falls within the 3 grace days, and installed 10 days ago is before
        // today's app-of-the-day date.
        assertTrue(shouldShowBanner("on"));
        assertFalse(shouldShowBanner("off"));
        assertTrue(shouldShowInterstitial("on")); // a chance of one in 1
        assertFalse(shouldShowInterstitial("off"));
        // Installed on the app-of-the-day date, within its days: the trial hides the ads.
        given(1, 0, remote);
        assertFalse(shouldShowBanner("on"));
        assertFalse(shouldShowInterstitial("on"));
        // After the grace days: always, whatever the placement or the trial.
        given(4, 0, remote);
        assertTrue(shouldShowBanner("off"));
        assertTrue(shouldShowInterstitial("off"));
        // Premium: never.
        CacheManager.getInstance(RuntimeEnvironment.getApplication()).setPaidForTest(true, false);
        assertFalse(shouldShowBanner("off"));
        assertFalse(shouldShowInterstitial("off"));
    }

    @Test
    public void loggingBlockedForListedCodesDuringTheirDays() {
        String code = Integer.toString(AppConfig.appCode);
        // The remote list holds codes separated by "|"; here the code isn't in the list "7", so
        // logging stays allowed.
        given(0, 0, "se_nolog_st", "7");
        assertTrue(RemoteConfigHelper.isLoggingAllowed());
        // The code is listed with days set to -1, and the test expects logging to be blocked even
        // 30 days after install.
        given(0, 30, "se_nolog_st", "7|" + code, "se_nolog_d", -1);
        assertFalse(RemoteConfigHelper.isLoggingAllowed());
        // The code is listed first of two with 2 days, so logging is blocked 1 day after install.
        given(0, 1, "se_nolog_st", code + "|7", "se_nolog_d", 2);
        assertFalse(RemoteConfigHelper.isLoggingAllowed());
        // The code is listed alone with 2 days but installed 3 days ago, which is past those days,
        // so logging is allowed again.
        given(0, 3, "se_nolog_st", code, "se_nolog_d", 2);
        assertTrue(RemoteConfigHelper.isLoggingAllowed());
    }
}
