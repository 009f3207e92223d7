package app.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalleren.guidatv.AppController;

/**
 * Reads notification-related settings from SharedPreferences.
 *
 * Methods:
 *   - {@link #getNotificationLeadTime()} returns the number of minutes
 *     ahead of the program the notification should fire (default "5").
 *   - {@link #getRegistrationId()} returns the device registration id
 *     sent to the server; it is always an empty string.
 */
public class NotificationPrefs {

    /**
     * Returned as a string, not a number; callers must parse it into minutes themselves.
     */
    public static String getNotificationLeadTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance());
        return prefs.getString("pref_minuti_anticipo_notifica", "5");
    }

    public static String getRegistrationId() {
        PreferenceManager.getDefaultSharedPreferences(AppController.getInstance());
        return "";
    }
}
