/*
 * Decides when to ask the user to rate the app and builds the rating dialog. shouldShowRateDialog
 * counts calls in a private preferences file and records the time of the first one; once the count
 * reaches 20 and 7 days have passed, it calls showRateDialog with its own editor. The dialog's
 * buttons later use that editor to store "voted" or "dontshowagain", and either flag stops every
 * later prompt. Store codes 5, 7, 8 and 9 build no dialog. The dialog and each button press send
 * an action event through AnalyticsTracker.
 */
package app.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalleren.guidatv.se.R;

import java.util.List;

import config.AppConfig;

public class RateDialog {


    /**
     * Each call counts as one launch. It returns true whenever showRateDialog was called, even for
     * store codes where that method returns before building a dialog.
     */
    public static boolean shouldShowRateDialog(final Context c) {

        boolean showed = false;

        // Kept in its own private file, separate from the default preferences used for settings.
        SharedPreferences prefs = c.getSharedPreferences("com.dalleren.guidatv.apprater",
                android.content.Context.MODE_PRIVATE);

        // Both flags are checked before the counter is touched, so once either is set nothing more
        // is counted or written.
        if (prefs.getBoolean("dontshowagain", false)) { return false ; }

        if (prefs.getBoolean("voted", false)) { return false ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        // Stored only by the commit at the end; for example, a stored 19 becomes 20 on this call
        // and meets the threshold below.
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

        // Zero means no first launch has been recorded yet; the first call stores the current time
        // and later calls keep that value.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Example: the 20th call on day 3 passes the count but fails the time check. The first
        // call on or after day 7 shows the dialog. The count keeps growing, so every later call
        // shows it again until a flag is set.
        if (launch_count >= 20) {

            //Wait at least 7 days before opening
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (7 * 24 * 60 * 60 * 1000)) {

                // The 7-day offset is 7*24*60*60*1000 = 604,800,000 ms; it is computed in int,
                // stays below the int maximum, and is widened to long when added.
                showRateDialog(c, editor);
                showed = true;

            }
        }

        // Written synchronously after the dialog is built; the buttons later commit through this
        // same editor.
        editor.commit();
        return showed;
    }

    /**
     * Scans every installed package for an exact name match; it returns false when either the list
     * or the name is null.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        boolean found = false;
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);

        if (packages != null && packageName != null) {
            for (int i = 0; i < (packages.size() ); i++ ) {
                PackageInfo packageInfo = packages.get(i);
                if (packageName.equals(packageInfo.packageName)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * The editor may be null, in which case the buttons close the dialog but store no flag.
     */
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {

        // LG
        if (AppConfig.store == 5)
            return;

        // Aptoide
        if (AppConfig.store == 7)
            return;

        // Oppo
        if (AppConfig.store == 8)
            return;

        // Xiaomi
        if (AppConfig.store == 9)
            return;


        // Density converts dp to pixels: dp15 = 15 * density rounded to the nearest pixel, for
        // example 15 * 2.0 + 0.5 gives 30 px.
        float dpi = context.getResources().getDisplayMetrics().density;

        final Dialog dialog = new Dialog(context);
        dialog.setTitle(context.getString(R.string.title_rate));

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        int dp15 = (int) (15 * dpi + 0.5f);
        ll.setPadding(dp15, dp15, dp15, dp15);

        ImageView iv = new ImageView(context);
        iv.setImageResource(R.drawable.ic_5stars);
        iv.setPadding(0, 0, 0, dp15);
        ll.addView(iv);

        TextView tv = new TextView(context);
        // For store code 1 the text is rate_request, a space, rate_request_playstore, a space,
        // then rate_request2; for any other code it is rate_request, ". ", then rate_request2.
        String text = context.getString(R.string.rate_request);

        // Google Play
        if (AppConfig.store == 1)
            text += " " + context.getString(R.string.rate_request_playstore) + " ";
        else
            text += ". ";

        text += context.getString(R.string.rate_request2);

        tv.setText(text);
        tv.setHorizontalScrollBarEnabled(false);
        tv.setSingleLine(false);
        // These paddings are raw pixels and are not scaled by density, unlike dp15.
        tv.setPadding(8, 0, 8, 10);
        ll.addView(tv);

        Button b1 = new Button(context);
        // The label joins rate_to and the name returned by StoreInfo.getStoreName().
        b1.setText(context.getString(R.string.rate_to) + " " + StoreInfo.getStoreName());
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AnalyticsTracker.logActionContent("dialog_voto_votato", "Dialog voto: votato");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // default sits on case 1, so an unknown store code opens the Google Play link. Case 5
                // sets no data, but LG returns before the dialog is built.
                switch (AppConfig.store) {
                    default:
                    case 1: { // Google Play
                        // The market: scheme with the package name opens the store's details page
                        // in an app that handles it.
                        intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                        break;
                    }
                    case 2: { // Amazon
                        intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" +
                                context.getPackageName()));
                        break;
                    }
                    case 3: { // Samsung
                        intent.setData(Uri.parse("samsungapps://ProductDetail/" +
                                context.getPackageName()));
                        break;
                    }
                    case 4: { // SlideMe
                        // Store code 4 uses the sam: scheme when that manager package is installed
                        // and a web page otherwise.
                        if (isPackageInstalled(context, "com.slideme.sam.manager")) {
                            intent.setData(Uri.parse("sam://details?id=" +
                                    context.getPackageName()));
                        } else {
                            intent.setData(Uri.parse("http://slideme.org/app/" +
                                    context.getPackageName()));
                        }
                        break;
                    }
                    case 5: { // LG
                        break;
                    }
                    case 6: { // Huawei
                        intent.setData(Uri.parse("market://details?id=" +
                                context.getPackageName()));
                        break;
                    }
                }
                // Needed because the context passed in need not be an Activity, and starting an
                // activity from any other context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // No app may handle the store link: the vote is recorded all the same.
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                // Setting voted makes shouldShowRateDialog return false on every later call.
                if (editor != null) {
                    editor.putBoolean("voted", true);
                    editor.commit();
                }

                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b2 = new Button(context);
        b2.setText(context.getString(R.string.remind_me_later));
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores nothing, so the next call to shouldShowRateDialog qualifies again and
                // shows the dialog.
                AnalyticsTracker.logActionContent("dialog_voto_ricordamelo_piu_tardi", "Dialog voto: ricordamelo più tardi");
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(context);
        b3.setText(context.getString(R.string.no_thanks));
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.logActionContent("dialog_voto_non_chiedermelo_piu", "Dialog voto: non chiedermelo più");
                if (editor != null) {
                    // Setting dontshowagain likewise stops every later prompt.
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();

        // Logged after show(), and only for store codes that reach this point.
        AnalyticsTracker.logActionContent("dialog_voto_visualizzato", "Dialog voto: visualizzato");
    }
}
