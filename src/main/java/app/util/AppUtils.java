/*
 * Static helpers used across the app: cache housekeeping, package install and version data,
 * network and Play services checks, URL and title normalization, time formatting, and the list of
 * days the guide shows. clearStaleCache is the entry point for cache cleanup. It tries a remotely
 * forced clear first, and falls back to the 30-day expiry only if that cleared nothing. Both steps
 * share one preferences file and are skipped from 19:00 to 21:59 Rome time. The day list is a
 * static field built lazily by getDayList; hasDay and getDayLabel read it as it stands, so they
 * match nothing until it has been built.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import app.guide.ui.CacheManager;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.se.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import config.AppConfig;
import model.DayItem;
import model.DayList;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class AppUtils {
	public static void clearStaleCache(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.examplesoft.guidatv.attivitaperiodiche", Context.MODE_PRIVATE);
		boolean cacheCleared = clearCacheIfForced(prefs, context);
		if (! cacheCleared) {
			cacheCleared = clearCacheIfExpired(prefs, context);
		}
	}

	/**
	 * On the first run the stored timestamp is 0, so this only records the current time and
	 * deletes nothing. On later runs, once 30 days (2,592,000,000 ms) have passed since the
	 * recorded time, it clears both channel logo caches and records a new time. If the Rome hour
	 * is 19, 20 or 21, it returns false and the clear waits for a later call. Returns whether
	 * anything was cleared.
	 */
	private static boolean clearCacheIfExpired(SharedPreferences prefs, Context ctx) {
		boolean cacheDeleted = false;
		
		long tsCancCache =  prefs.getLong("data_cancellazione_cache", 0);
		if (tsCancCache == 0) {
			saveCacheClearTime(prefs);
		} else {
			// la cache scade dopo 30 giorni
			if (System.currentTimeMillis() >= tsCancCache + 2592000000L) {
				int hour = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"), Locale.ITALIAN).get(Calendar.HOUR_OF_DAY);
		        if (hour >= 19 && hour <= 21) {
		        	// Non cancello la cache dalle 19 alle 22
		        	return false;
		        }
		        
		        cacheDeleted = true;
		        // cancello la cache
                new ChannelLogoCache(ctx, false).clearCache();
                new ChannelLogoCache(ctx, true).clearCache();
		        saveCacheClearTime(prefs);
			}
		}
		return cacheDeleted;
	}

	/**
	 * Reads firstInstallTime through reflection. Any lookup or access failure, such as an unknown
	 * package or a missing field, yields null instead of an exception.
	 */
	public static Date getFirstInstallTime(PackageManager pm, String packageName) {
		Date firstInstallTime = null;
		try {
			PackageInfo lstPinfo = pm.getPackageInfo(packageName, 0);
			
			Field InstTimeField;
			InstTimeField = PackageInfo.class.getField("firstInstallTime");
			long timeInMillis = InstTimeField.getLong(lstPinfo);
			firstInstallTime = new Date(timeInMillis);
		} catch (NameNotFoundException e) {
		} catch (IllegalAccessException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		}
		return firstInstallTime;
	}
	
	/**
	 * Clears the Volley request cache and both logo caches when the remote force-clear timestamp
	 * is greater than the one stored at the last forced clear. The stored default is 1, so on a
	 * fresh install any remote value above 1 triggers a clear; e.g. remote 1700 against stored 1
	 * clears and stores 1700, and a later check with remote 1700 does nothing.
	 */
	private static boolean clearCacheIfForced(SharedPreferences prefs, Context ctx) {
		boolean cacheDeleted = false;
		
        int hour = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"), Locale.ITALIAN).get(Calendar.HOUR_OF_DAY);
        if (hour >= 19 && hour <= 21) {
        	// Non cancello la cache dalle 19 alle 22
        	return false;
        }
        
		long cacheClearForceTime =  RemoteConfigHelper.getForceClearCacheTime();
		long lastCacheClearForceTime =  prefs.getLong("force_clear_cache", 1); //pulisco la cache anche alla prima installazione (ts diverso da 1)
		if (cacheClearForceTime > lastCacheClearForceTime) {
			CacheManager cacheManager = CacheManager.getInstance(AppController.getInstance());
			cacheManager.getRequestQueue().getCache().clear();
            new ChannelLogoCache(ctx, false).clearCache();
            new ChannelLogoCache(ctx, true).clearCache();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("force_clear_cache", cacheClearForceTime);
			// commit writes synchronously, so the new timestamp is saved before the method returns
			// true.
			editor.commit();	
            cacheDeleted = true;
		}
		return cacheDeleted;
	}

	/**
	 * Returns null if the package is not found; GET_PERMISSIONS is requested, but only
	 * lastUpdateTime is read.
	 */
	public static Date getLastUpdateTime(PackageManager pm, String packageName) {
		Date lastUpdateTime = null;
		try {
			PackageInfo pi;
			pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			lastUpdateTime = new Date(pi.lastUpdateTime);
		} catch (NameNotFoundException e) {
		}

		return lastUpdateTime;
	}	

	/**
	 * Records the current time as the start of the next 30-day expiry period.
	 */
	private static void saveCacheClearTime(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("data_cancellazione_cache", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Compares the versionCode stored at the last run with the current one, and stores the current
	 * one when they differ. It therefore returns true once per change, including on first install,
	 * where the stored default is 0. If the package lookup fails, appVer stays 0. The preferences
	 * belong to the calling activity, so each activity keeps its own record.
	 */
	public static boolean hasVersionChanged(Activity activity) {
		boolean esitoUpgrade = false;
		int appVer = 0;
		
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		// recupero la versione precedente con la quale era stata eseguita l'app l'ultima volta
		int verUltimaEsecuzione = prefs.getInt("verUltimaEsecuzione", 0);	//alla prima installazione sarà 0
		
		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			appVer = pInfo.versionCode;
		} catch (Exception e1) {
		}
		
		if (verUltimaEsecuzione != appVer) {
			esitoUpgrade = true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("verUltimaEsecuzione", appVer);
			editor.commit();
		}
		
		return esitoUpgrade;
	}

	private final static Pattern nonWordPattern = Pattern.compile("[^\\w-]");
	private final static Pattern whitespacePattern = Pattern.compile("[\\s]");

	/**
	 * Shared mutable list filled by buildDayList; getDayList rebuilds it only when it is empty,
	 * not when the date changes.
	 */
	private static DayList dayList = new DayList();

	/**
	 * On API 28 and above, a URL whose first five characters are "http:" in any case is switched
	 * to https, unless it contains either of the two excluded hosts. replace rewrites every
	 * lowercase "http:" in the string.
	 */
	public static String toHttps(String url) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				&& !url.toLowerCase().contains("tvgenius.net")
				&& !url.toLowerCase().contains("www.la7.it")
				&& (url.length() >= 5) && url.substring(0,5).equalsIgnoreCase("http:"))
			url = url.replace("http:", "https:");
		return url;
	}

	/**
	 * Lowercases the title, removes everything from the first "(" to the last ")", then removes
	 * the listed words and hyphens. For example, "Film Prima TV (1999) - Roma" becomes "roma"
	 * after trim. Because "film" is removed before "telefilm", "telefilm x" becomes "tele x".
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

	/**
	 * No-connection errors are not reported; every other Volley error is sent to analytics with
	 * its message.
	 */
	static public void logVolleyError(Context context, VolleyError error) {
		if (error instanceof NoConnectionError) { //non mandare errori di connessione
			return;
		}
		AnalyticsTracker.logContentError("volley_error", "Volley Error: " + error.getMessage());
	}

	/**
	 * Builds the list for AppConfig.DAYS_TO_SHOW days on first use.
	 */
	public static DayList getDayList() {
		if (dayList.isEmpty()) {
			buildDayList(AppConfig.DAYS_TO_SHOW);
		}
		return dayList;
	}

	/**
	 * Uses the default time zone, so the result is local midnight.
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
	 * Starting from today, adds one entry per day with its yyyy-MM-dd date. Entry 0 gets the
	 * "today" string, entry 1 gets "tomorrow", and later entries get the weekday name plus dd/MM.
	 * DAY_OF_WEEK runs from 1 (Sunday) to 7, so giorniSett must hold seven names starting with
	 * Sunday. A days value of 0 or less leaves the list empty.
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
					String desc = giorniSett[calendar.get(Calendar.DAY_OF_WEEK) - 1] + " " + strFormatDate2;
					dayItem.setTitle(desc);
					break;
				}
			}

			dayList.add(dayItem);
			// Calendar.add rolls over months and years; e.g. 31 Dec plus 1 gives 1 Jan.
			calendar.add(Calendar.DATE, 1);
		}
	}

	/**
	 * True only when there is an active network that reports itself as connected.
	 */
	public static boolean isNetworkAvailable(final Activity activity) {
		final ConnectivityManager connectivityManager = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * An empty string returns true and a null string throws. Character.isDigit also accepts
	 * non-ASCII digits.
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
	 * Matches the exact date, ignoring case, against the list as currently built; getDayList is
	 * not called here.
	 */
	public static boolean hasDay(String date) {
		for (DayItem dayItem : dayList) {
			if (dayItem.getDate().equalsIgnoreCase(date)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the empty string when the date is not in the list.
	 */
	public static String getDayLabel(String date) {
		for (DayItem dayItem : dayList) {
			if (dayItem.getDate().equalsIgnoreCase(date)) {
				return dayItem.getTitle();
			}
		}
		return "";
	}

	/**
	 * Parses "HH:mm" and reformats it using the device's 12- or 24-hour setting; e.g. "18:05" may
	 * become "6:05 PM". Input that cannot be parsed yields "0:00" as is.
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
	 * Only when AppConfig.PROFILE is set, this switches this Resources instance's configuration to
	 * English.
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
