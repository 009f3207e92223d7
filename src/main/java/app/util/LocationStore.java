/*
 * Keeps the last known device location in a static field mirrored to SharedPreferences, so it can
 * still be returned after the process is killed and restarted, and tests it against rectangular
 * areas. saveLocation updates both memory and disk. getLastLocation rebuilds the static value from
 * disk only when memory holds none, and isInArea reads through it.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import config.AppConfig;
import logging.Logger;

public class LocationStore {

    /**
     * Shared across the process; null until a location is saved or restored.
     */
    private static Location lastLocation;
    private static Gson gson = new Gson();

    /**
     * Returns null when memory is empty and either the context is null or nothing was saved. The
     * restored Location carries only latitude, longitude and provider, and the provider may be
     * null.
     */
    public static Location getLastLocation(Context context) {
        if (lastLocation == null && context != null) {
            //in caso di killing app dovuto a poca memoria, provo a recuperare ultima posizione salvata se c'e'
            SharedPreferences sp = context.getSharedPreferences("com.dalleren.guidatv.location", Context.MODE_PRIVATE);

            String lat = sp.getString("LOCATION_LAT", null);
            String lon = sp.getString("LOCATION_LON", null);
            if (lat != null && lon != null) {
                String provider = sp.getString("LOCATION_PROVIDER", null);

                lastLocation = new Location(provider);
                lastLocation.setLatitude(Double.parseDouble(lat));
                lastLocation.setLongitude(Double.parseDouble(lon));
                Logger.log("getLocation from SharedPreferences: Lat: " + lat + " Long: " + lon);
            }
        }
        return lastLocation;
    }

    /**
     * area holds one or more boxes separated by "#", each "minLat:maxLat:minLong:maxLong", with
     * exclusive bounds. Example: "45:46:9:10#41:42:12:13" with lat 41.9 and long 12.5 fails the
     * first box, matches the second and returns true. Profile builds always return true.
     */
    public static boolean isInArea(String area, Context context) {
        if (AppConfig.PROFILE) return true;     //in debug visualizzo sempre tutti i canali locali

        Location location;

        location = getLastLocation(context);
        if (location == null) return false;

        String[] areas = area.split("#");
        for (String a : areas) {
            String[] latLongs = a.split(":");
            double minLat, maxLat, minLong, maxLong;
            try {
                minLat = Double.parseDouble(latLongs[0]);
                maxLat = Double.parseDouble(latLongs[1]);
                minLong = Double.parseDouble(latLongs[2]);
                maxLong = Double.parseDouble(latLongs[3]);
            } catch (Exception e) {
                // A malformed box, with fewer than four parts or a non-number, ends the check with
                // false, even if a later box would match.
                return false;
            }

            if (location.getLatitude() > minLat &&
                    location.getLatitude() < maxLat &&
                    location.getLongitude() > minLong &&
                    location.getLongitude() < maxLong) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null location is ignored. Memory is updated even without a context. With one, the values
     * are written as strings that getLastLocation parses back.
     */
    public static void saveLocation(Location location, Context context) {
        if (location == null) return;
        lastLocation = location;

        //salvo posizione per sicurezza perche' in caso di killing app dovuto a poca memoria, cosi non perdo la sostanza.... per lo meno
        //vorra dire che l'app riavviera' con queasta posizione, anziche' no posizione
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("com.dalleren.guidatv.location", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String oldLocation = sp.getString("location", "");

            editor.putString("LOCATION_LAT", String.valueOf(lastLocation.getLatitude()));
            editor.putString("LOCATION_LON", String.valueOf(lastLocation.getLongitude()));
            editor.putString("LOCATION_PROVIDER", lastLocation.getProvider());

            // apply writes to disk in the background, so a kill right after this call can lose the
            // stored copy.
            editor.apply();

            if (AppConfig.PROFILE) {
                Toast.makeText(context, "Lat: " + lastLocation.getLatitude() + " Long: " + lastLocation.getLongitude(), Toast.LENGTH_LONG).show();
                Log.d("LocationBiz", "Lat: " + lastLocation.getLatitude() + " Long: " + lastLocation.getLongitude());
            }
        }
    }
}
