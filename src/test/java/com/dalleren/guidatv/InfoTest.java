/*
 * Tests the info screen and the privacy screen. The info screen must show the app name and
 * version, and its share, developer, rate and contact buttons must start the expected intents.
 * Contact must show a toast when no e-mail client can take the intent, and a translation note must
 * appear only in a non-English locale. The privacy screen must load the policy page and finish
 * when Up is pressed.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalleren.guidatv.se.R;

import app.util.RegionInfo;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The info and privacy screens. */
public class InfoTest extends BackendTest {

    private static Intent clicked(InfoActivity info, int button) {
        // Takes the next started intent from the shadow's queue, so each call sees only the intent
        // of its own button.
        info.findViewById(button).performClick();
        return shadowOf(info).getNextStartedActivity();
    }

    @Test
    public void infoShowsVersionAndItsButtonsStartTheirIntents() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        System.out.println("== InfoActivity\n" + screenText(info));
        assertEquals("Sample Listings Sweden 1.0", ((TextView) info.findViewById(R.id.tvAppName)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.txtTranslation).getVisibility()); // English

        Intent share = clicked(info, R.id.btnShare);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Share is wrapped in a chooser; the text is read from the wrapped intent.
        String text = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Prova Sample Listings Sweden, la guida TV gratuita: "));
        // Google Play build (store 1).
        assertEquals("market://search?q=pub:Example+Developer", clicked(info, R.id.btnDeveloper).getDataString());
        Intent rate = clicked(info, R.id.btnRate);
        assertEquals("market://details?id=com.dalleren.guidatv.se", rate.getDataString());
        // The rate intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((rate.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Contact is also wrapped in a chooser. The inner intent must be an e-mail to the contact
        // address.
        Intent mail = clicked(info, R.id.btnContactUs).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{RegionInfo.getContactEmail()}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // No e-mail client: the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        info.findViewById(R.id.btnContactUs).performClick();
        assertEquals(info.getString(R.string.nessun_client_email), ShadowToast.getTextOfLatestToast());

        Locale english = Locale.getDefault();
        // The default locale is global to the JVM and is restored in finally. A new activity is
        // built so that it reads the German default.
        Locale.setDefault(Locale.GERMAN);
        try {
            InfoActivity german = Robolectric.buildActivity(InfoActivity.class).setup().get();
            assertEquals(View.VISIBLE, german.findViewById(R.id.txtTranslation).getVisibility());
        } finally {
            Locale.setDefault(english);
        }
    }

    @Test
    public void privacyLoadsThePageAndUpGoesBack() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        WebView page = privacy.findViewById(R.id.webview);
        // The page URL carries the "l=se" parameter.
        assertEquals("http://www.guide-host.example/privacy-app.php?l=se", shadowOf(page).getLastLoadedUrl());
        // android.R.id.home is the menu item id of the Up button.
        shadowOf(privacy).clickMenuItem(android.R.id.home);
        assertTrue(privacy.isFinishing());
    }
}
