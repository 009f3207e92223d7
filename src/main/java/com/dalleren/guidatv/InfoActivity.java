/*
 * Shows the app's information screen: the name with version, and buttons that share the app, open
 * the developer's other apps, rate it in the build's store and email the contact address. Each
 * button launches an external intent and then logs an analytics event. onCreate chooses the theme
 * from a preference before inflating the layout, then binds the views and hides buttons according
 * to AppConfig.store. In beta builds it also prints the last stored location. The click listeners
 * are instance fields, so they already exist when onCreate attaches them, and appVersion is filled
 * there for later reuse by the contact listener.
 */
package com.dalleren.guidatv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalleren.guidatv.se.R;

import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.LocationStore;
import app.util.RegionInfo;
import app.util.TemplateBuilder;
import config.AppConfig;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class InfoActivity extends androidx.appcompat.app.AppCompatActivity {

    androidx.appcompat.app.ActionBar actionBar;
    /**
     * Stays empty if the package lookup fails, so the title and the email body then carry no
     * version number.
     */
    String appVersion = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.forceEnglishLocale(this);

        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme has to be applied before setContentView, because views inflated earlier keep
        // the default theme's styling.
        if (prefManager.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT)) {
            setTheme(R.style.AppDarkTheme);
        }

        setContentView(R.layout.activity_info);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(getString(R.string.title_activity_info));
        }

        // get version from manifest
        try {
            // NameNotFoundException is ignored, which leaves appVersion as the empty string.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
        }

        TextView tvAppName = findViewById(R.id.tvAppName);
        String betaLabel = "";
        if (AppConfig.beta) betaLabel = " beta";
        // For example, with app name "X", version "1.2" and a beta build, the text becomes "X 1.2
        // beta".
        tvAppName.setText(RegionInfo.getAppName() + " " + appVersion + betaLabel);

        Button btnShare = findViewById(R.id.btnShare);
        // The label is a template whose "app_name" placeholder is filled with the region's app
        // name, the same substitution the share text uses.
        String fmt = AppController.getInstance().getString(R.string.condividi);
        btnShare.setText(
            TemplateBuilder.of(fmt)
                .bind("app_name", RegionInfo.getAppName())
                .build()
        );
        btnShare.setOnClickListener(shareListener);

        Button btnDeveloper = findViewById(R.id.btnDeveloper);
        btnDeveloper.setOnClickListener(developerListener);

        Button btnRate = findViewById(R.id.btnRate);
        btnRate.setOnClickListener(rateListener);

        Button btnContactUs = findViewById(R.id.btnContactUs);
        btnContactUs.setOnClickListener(contactUsListener);

        ImageButton btnFacebook = findViewById(R.id.facebook);

        // Each store value hides its own set of buttons; the checks are independent, so a store
        // value outside 2 and 4 to 9 keeps all three buttons visible.
        if (AppConfig.store == 2) {
            btnDeveloper.setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
        }
        if (AppConfig.store == 5) {
            btnRate.setVisibility(View.GONE);
        }
        // SlideME build: hide developer and share buttons
        if( AppConfig.store == 4) {
            btnDeveloper.setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
        }
        if( AppConfig.store == 6) {
            btnDeveloper.setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
        }

        // Store values 7, 8 and 9 hide all three buttons, which matches the rate listener leaving
        // the intent without data for those values.
        if(AppConfig.store == 7
            || AppConfig.store == 8
            || AppConfig.store == 9 ) {
            btnDeveloper.setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
            btnRate.setVisibility(View.GONE);
        }

        TextView tvWeb = findViewById(R.id.web);
        // The web link, the Facebook button and the graphics credit are hidden in every build,
        // whatever the store, so the touch listener set below is attached to an invisible view.
        tvWeb.setVisibility(View.GONE);
        btnFacebook.setVisibility(View.GONE);
        View txtGrafica = findViewById(R.id.txtGrafica);
        txtGrafica.setVisibility(View.GONE);

        String lang = Locale.getDefault().getLanguage();
        // The translation note is hidden only when the default language code is one of the listed
        // ones; for any other language it stays visible.
        if (lang.equalsIgnoreCase("it") || lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("sv") ||
            lang.equalsIgnoreCase("fi") || lang.equalsIgnoreCase("no") || lang.equalsIgnoreCase("pl") ||
            lang.equalsIgnoreCase("da") || lang.equalsIgnoreCase("pt") || lang.equalsIgnoreCase("fr") ||
            lang.equalsIgnoreCase("br"))
            findViewById(R.id.txtTranslation).setVisibility(View.GONE);

        TextView debug = findViewById(R.id.debug);
        if(AppConfig.beta) {
            debug.setVisibility(View.VISIBLE);
            // Beta builds only: the debug line shows the last saved location, or "Location null"
            // if none is stored.
            Location loc = LocationStore.getLastLocation(this);
            String reportDate = "";
            if (loc != null) {
                datetime.Timestamp lastFetchLocalFormatted = new datetime.Timestamp(loc.getTime());
                // Builds a pattern from the device's localized short date format followed by "
                // HH:mm:ss". The cast assumes the returned DateFormat is a SimpleDateFormat.
                reportDate = lastFetchLocalFormatted.format(
                        ((SimpleDateFormat) DateFormat.getDateFormat(getApplicationContext()))
                                .toLocalizedPattern()
                                + " HH:mm:ss");

                String city = "";
                List<Address> addresses = null;
                try {
                    // Asks for at most one address. An IOException leaves addresses null, so the
                    // city prefix stays empty and only the coordinates are shown.
                    addresses = new Geocoder(this).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                } catch (IOException e) {
                }
                if (addresses != null && !addresses.isEmpty()) {
                    city = addresses.get(0).getLocality() + " ";
                }

                debug.setText(city
                        + "Lat: " + loc.getLatitude()
                        + " Long: " + loc.getLongitude()
                        + " Prov: " + loc.getProvider()
                        + " Acc: " + loc.getAccuracy() + "m"
                        + " Time: " + reportDate);
            } else {
                debug.setText("Location null");
            }
        } else {
            debug.setVisibility(View.GONE);
        }

        // Returning true consumes every touch event, so this listener alone handles presses: it
        // darkens on press and opens the page on release.
        btnFacebook.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A semi-transparent black filter drawn over the background gives visual
                        // pressed feedback.
                        v.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        try {
                            // Failures to start the activity are swallowed; the analytics event is
                            // still logged afterwards.
                            startActivity(createFacebookIntent(getPackageManager(), "https://www.facebook.com/examplepage"));
                        } catch (Exception ex) {}
                        AnalyticsTracker.logLinkContent("link_facebook", "Link Facebook Page");
                    // ACTION_UP has no break and falls through here, so both release and cancel
                    // remove the pressed tint.
                    case MotionEvent.ACTION_CANCEL:
                        ImageButton imgButton = (ImageButton) v;
                        imgButton.getBackground().clearColorFilter();
                        imgButton.invalidate();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Performs a linear scan of every installed package and compares package names exactly. It
     * returns false when the list or the name is null.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        if (packages == null || packagename == null) {
            return false;
        }
        for (PackageInfo packageInfo : packages) {
            if (packagename.equals(packageInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    public static Intent createFacebookIntent(PackageManager pm, String fbUrl) {
        Uri uri = null;
        try {
            pm.getPackageInfo("com.facebook.katana", 0);
            //Check if FB is even installed.
            uri = Uri.parse("fb://page/FACEBOOK_PAGE_ID"); //Trys to make intent with FB's URI
        } catch (Exception e) {
            uri = Uri.parse(fbUrl); //catches and opens a url to the desired page
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }


    /**
     * Share Listener starts a intent chooser.
     */
    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Launching the new intent
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The shared text is the filled template, then a space, the region's share URL and a
            // trailing newline.
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    TemplateBuilder.of(AppController.getInstance().getString(R.string.condividi_text))
                            .bind("app_name", RegionInfo.getAppName())
                            .build() + " " + RegionInfo.getShareUrl() + "\n");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "App " + RegionInfo.getAppName());
            shareIntent.setType("text/plain");

            // Start the chooser dialog
            startActivity(Intent.createChooser(shareIntent, RegionInfo.getAppName()));
            AnalyticsTracker.logShare("share_app", "share_guidatv");
        }
    };

    /**
     * Developer Listener
     */
    private View.OnClickListener developerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Store values 1 and 6 first try the market search URI. Only store 1 falls back to the
            // web search when no market app handles it; for store 6 the failure is silently
            // dropped.
            if (AppConfig.store == 1 || AppConfig.store == 6) {
                String market;
                try {
                    market = "market://search?q=pub:Example+Developer";
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(market)));
                }
                // if there is no Market Application to handle our intent
                catch (ActivityNotFoundException e) {
                    if (AppConfig.store == 1) {
                        market = "http://play.google.com/store/search?q=pub:Example+Developer";
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(market)));
                    }
                }
            } else {
                // Every other store opens the developer web page, and any exception from
                // startActivity is ignored.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.apps-dev.example/b/android-apps.php"));
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                }
            }
            AnalyticsTracker.logLinkContent("link_altre_app", "Link Altre App");
        }
    };

    /**
     * Contact Us Listener
     */
    private View.OnClickListener contactUsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type makes the chooser offer email clients rather than every app
            // that accepts plain text.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{RegionInfo.getContactEmail()});
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    "");
            // Three leading newlines leave room for the user's message above a signature such as
            // "X SE Android 1.2", built from appVersion as set in onCreate.
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    "\n\n\n" + RegionInfo.getAppName() + " " + "se".toUpperCase()
                            + " Android " + appVersion);
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.invia_email)));
            } catch (ActivityNotFoundException ex) {
                // When no email client exists, the chooser cannot start and a short toast is shown
                // instead.
                Toast.makeText(InfoActivity.this,
                        getString(R.string.nessun_client_email),
                        Toast.LENGTH_SHORT).show();
            }
            AnalyticsTracker.logLinkContent("link_contattaci", "Link Contattaci");
        }
    };

    /**
     * Rate Us Listener
     */
    private View.OnClickListener rateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Chooses a store-specific details URI from the package name. Values 6 and any
            // unlisted value share the market URI with value 1.
            switch (AppConfig.store) {
                case 1:
                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    break;

                case 2:
                    intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName()));
                    break;

                case 3:
                    intent.setData(Uri.parse("samsungapps://ProductDetail/" + getPackageName()));
                    break;

                case 4:
                    // Store 4 uses the store app's own URI scheme only if its manager package is
                    // installed; otherwise it opens the web page.
                    if (isPackageInstalled("com.slideme.sam.manager")) {
                        intent.setData(Uri.parse("sam://details?id=" + getPackageName()));
                    } else {
                        intent.setData(Uri.parse("http://slideme.org/app/" + getPackageName()));
                    }
                    break;

                case 7:
                case 8:
                case 9:
                    // Store values 7 to 9 set no data, so a bare ACTION_VIEW intent is started and
                    // any resulting exception is swallowed below.
                    break;

                case 6:
                default:
                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    break;
            }
            // NEW_TASK opens the store page in its own task rather than on top of this activity's
            // back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception ex) {
            }
            AnalyticsTracker.logLinkContent("link_vota", "Link Vota");
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The Up arrow behaves like the system Back button, returning to whichever screen
                // opened this one.
                onBackPressed();
                return true;

            //noinspection SimplifiableIfStatement
            case R.id.action_settings:
                // The settings item is consumed here without any action.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is logged on every resume, including returns from the launched external
        // apps, not only on first creation.
        AnalyticsTracker.logMenu("informazioni", "Informazioni");
    }
}
