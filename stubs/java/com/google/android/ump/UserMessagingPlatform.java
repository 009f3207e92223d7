// Stand-in for the User Messaging Platform's UserMessagingPlatform (user-messaging-platform is not
// served by any registry here). The consent that a consent form stores lives under the IAB TCF
// "IABTCF_" keys of the default shared preferences; reset removes them.
package com.google.android.ump;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        final Context appContext = context.getApplicationContext();
        return new ConsentInformation() {
            @Override
            public void reset() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                SharedPreferences.Editor editor = prefs.edit();
                for (String key : prefs.getAll().keySet()) {
                    if (key.startsWith("IABTCF_"))
                        editor.remove(key);
                }
                editor.apply();
            }
        };
    }
}
