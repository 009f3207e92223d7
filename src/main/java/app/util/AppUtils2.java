package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.se.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import config.AppConfig;
import model.DayItem;
import model.DayList;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class AppUtils2 {
    private final static Pattern nonWordPattern = Pattern.compile("[^\\w-]");
    private final static Pattern whitespacePattern = Pattern.compile("[\\s]");

    private static DayList dayList = new DayList();

    public static String toHttps(String url) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                && !url.toLowerCase().contains("tvgenius.net")
                && !url.toLowerCase().contains("www.la7.it")
                && (url.length() >= 5) && url.substring(0,5).equalsIgnoreCase("http:"))
            url = url.replace("http:", "https:");
        return url;
    }

    /**
     * The parentheses regex is greedy: it removes everything from the first "(" to the last ")".
     * Example: "Film Rocky (1976) - Prima TV" becomes "rocky". Every "-" is removed, even inside
     * words.
     */
    public static String normalizeTitle(String s) {
        s = s.toLowerCase().replaceAll("\\(.*\\)", "")
                .replace("film", "")
                .replace("prima tv", "")
                .replace("telefilm", "")
                .replace("-", "")
                .replace("1^tv", "")
                .trim();
        return s;
    }

    static public void logVolleyError(Context context, VolleyError error) {
        if (error instanceof NoConnectionError) { //non mandare errori di connessione
            return;
        }
        AnalyticsTracker.logContentError("volley_error", "Volley Error: " + error.getMessage());
    }

    /**
     * Built once, with 7 days. It is not rebuilt when the date changes, so "today" stays the day
     * it was built unless buildDayList is called again.
     */
    public static DayList getDayList() {
        if (dayList.isEmpty()) {
            buildDayList(7);
        }
        return dayList;
    }

    /**
     * Uses the default time zone's midnight.
     */
    public static Date truncateToDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Fills `days` entries starting today, with dates as yyyy-MM-dd for hasDay and getDayLabel.
     * Entries 0 and 1 get the today and tomorrow labels.
     */
    public static void buildDayList(int days) {
        dayList.clear();
        String[] giorniSett = AppController.getInstance().getResources().getStringArray(R.array.giorniSett);

        Calendar calendar = Calendar.getInstance(); // creates calendar
        calendar.setTime(new Date());               // sets calendar time/date
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat dateFormat2 = new SimpleDateFormat("dd/MM");

        for (int i = 0; i < days; i++) {
            String strFormatDate = dateFormat.format(calendar.getTime());
            String strFormatDate2 = dateFormat2.format(calendar.getTime());

            DayItem dayItem = new DayItem();
            dayItem.setDate(strFormatDate);

            switch (i) {
                case 0: {
                    dayItem.setTitle(AppController.getInstance().getString(R.string.oggi));
                    break;
                }
                case 1: {
                    dayItem.setTitle(AppController.getInstance().getString(R.string.domani));
                    break;
                }
                default: {
                    // DAY_OF_WEEK runs 1 (Sunday) to 7, so giorniSett needs 7 entries starting
                    // with Sunday. Example label: "<weekday> 05/03".
                    String desc = giorniSett[calendar.get(Calendar.DAY_OF_WEEK) - 1] + " " + strFormatDate2;
                    dayItem.setTitle(desc);
                    break;
                }
            }

            dayList.add(dayItem);
            calendar.add(Calendar.DATE, 1);
        }
    }

    /**
     * No active network gives false.
     */
    public static boolean isNetworkAvailable(final Activity activity) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * An empty string returns true. Character.isDigit also accepts non-ASCII digits.
     */
    public static boolean isNumeric(String str) {
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isWifiConnected(Activity activity) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo != null && wifiInfo.isConnected();
    }

    /**
     * Searches the current list without building it, so this gives false before getDayList has
     * run.
     */
    public static boolean hasDay(String date) {
        for (DayItem dayItem : dayList) {
            if (dayItem.getDate().equalsIgnoreCase(date)) {
                return true;
            }
        }
        return false;
    }

    public static String getDayLabel(String date) {
        for (DayItem dayItem : dayList) {
            if (dayItem.getDate().equalsIgnoreCase(date)) {
                return dayItem.getTitle();
            }
        }
        // An unknown date gives an empty label.
        return "";
    }

    /**
     * Re-formats "HH:mm" in the device's 12 or 24 hour style, so "14:30" may show as "2:30 PM".
     * Unparseable input gives "0:00".
     */
    public static String formatTime(final String s, Context context) {
        SimpleDateFormat simpleTimeformat = new SimpleDateFormat("HH:mm");
        simpleTimeformat.setTimeZone(TimeZone.getDefault());
        Date date;
        try {
            date = simpleTimeformat.parse(s);
        } catch (ParseException e) {
            return "0:00";
        }

        String formatTime = android.text.format.DateFormat.getTimeFormat(context).format(date);
        return formatTime;
    }

    /**
     * Has an effect only in PROFILE builds.
     */
    public static void forceEnglishLocale(Context context) {
        if (AppConfig.PROFILE) {
            Resources res = context.getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            conf.locale = new Locale("en");
            res.updateConfiguration(conf, dm);
        }
    }
}
