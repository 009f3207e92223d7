package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import app.guide.ui.CacheManager;

import com.dalleren.guidatv.AppController;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {
	/**
	 * A forced clear takes precedence; the 30-day expiry check runs only when no forced clear
	 * happened on this call.
	 */
	public static void clearStaleCache(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.examplesoft.guidatv.attivitaperiodiche", Context.MODE_PRIVATE);
		boolean cacheCleared = clearCacheIfForced(prefs, context);
		if (! cacheCleared) {
			cacheCleared = clearCacheIfExpired(prefs, context);
		}
	}

	private static boolean clearCacheIfExpired(SharedPreferences prefs, Context ctx) {
		boolean cacheDeleted = false;
		
		// Epoch milliseconds of the last clear. Expiry adds 2592000000 ms, which is 30 days ×
		// 86,400,000 ms.
		long tsCancCache =  prefs.getLong("data_cancellazione_cache", 0);
		// On first run nothing is cleared; the current time is stored, so the 30 days count from
		// then.
		if (tsCancCache == 0) {
			saveCacheClearTime(prefs);
		} else {
			// la cache scade dopo 30 giorni
			if (System.currentTimeMillis() >= tsCancCache + 2592000000L) {
				// The hour is taken in Rome time whatever the device zone. Hours 19–21 cover
				// 19:00–21:59. The timestamp stays unchanged, so a later call retries.
				int hour = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"), Locale.ITALIAN).get(Calendar.HOUR_OF_DAY);
		        if (hour >= 19 && hour <= 21) {
		        	// Non cancello la cache dalle 19 alle 22
		        	return false;
		        }
		        
		        cacheDeleted = true;
		        // cancello la cache
                new ChannelLogoCache(ctx, false).clearCache();
                new ChannelLogoCache(ctx, true).clearCache();
		        // Saved only after clearing, so the next expiry is counted from this clear.
		        saveCacheClearTime(prefs);
			}
		}
		return cacheDeleted;
	}

	/**
	 * Returns null when the package is not found or the field cannot be read.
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
	
	private static boolean clearCacheIfForced(SharedPreferences prefs, Context ctx) {
		boolean cacheDeleted = false;
		
        // The same evening window as the expiry path. It is checked before the remote value is
        // read.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"), Locale.ITALIAN).get(Calendar.HOUR_OF_DAY);
        if (hour >= 19 && hour <= 21) {
        	// Non cancello la cache dalle 19 alle 22
        	return false;
        }
        
		long cacheClearForceTime =  RemoteConfigHelper.getForceClearCacheTime();
		// The default of 1 makes any remote value above 1 clear the cache on a fresh install. A
		// remote value of 0 or 1 never clears it.
		long lastCacheClearForceTime =  prefs.getLong("force_clear_cache", 1); //pulisco la cache anche alla prima installazione (ts diverso da 1)
		if (cacheClearForceTime > lastCacheClearForceTime) {
			CacheManager cacheManager = CacheManager.getInstance(AppController.getInstance());
			cacheManager.getRequestQueue().getCache().clear();
            new ChannelLogoCache(ctx, false).clearCache();
            new ChannelLogoCache(ctx, true).clearCache();
			SharedPreferences.Editor editor = prefs.edit();
			// Storing the remote value means each value forces only one clear; another clear needs
			// a larger value.
			editor.putLong("force_clear_cache", cacheClearForceTime);
			editor.commit();	
            cacheDeleted = true;
		}
		return cacheDeleted;
	}

	public static Date getLastUpdateTime(PackageManager pm, String packageName) {
		Date lastUpdateTime = null;
		try {
			PackageInfo pi;
			// Returns null if the package is not found.
			pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			lastUpdateTime = new Date(pi.lastUpdateTime);
		} catch (NameNotFoundException e) {
		}

		return lastUpdateTime;
	}	

	private static void saveCacheClearTime(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("data_cancellazione_cache", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * True on first run (stored 0) and on any change of versionCode, including a downgrade.
	 * getPreferences is per activity class, so each activity keeps its own last version.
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
}
