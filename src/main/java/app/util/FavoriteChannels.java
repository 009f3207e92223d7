/*
 * Keeps the user's favourite channels as one process-wide map from channel id (decimal text) to a
 * four-digit, zero-padded order number. The map is stored as JSON under "canalipreferitihash" in
 * the default shared preferences. getInstance builds the single instance, which loads the map and
 * renumbers it once; callers then read or change the in-memory map. add and remove change only
 * memory, so save must follow them, while setOrder, removeMissing and the renumbering save on
 * their own. getSortedEntries turns the map back into id/order pairs sorted by order.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.util.Pair;

import com.dalleren.guidatv.entities.Canale;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import model.ChannelIdSet;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FavoriteChannels {
    private static FavoriteChannels instance;
    private static Context appContext;
    private static SharedPreferences preferences;
    HashMap<String, String> favorites;

    private FavoriteChannels(Context context) {
        appContext = context;
        Type listType;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String json = preferences.getString("canalipreferitihash", null);
        if (json != null) {
            listType = new TypeToken<HashMap<String,String>>() {}.getType();
            Gson gson = new Gson();
            // Gson rebuilds the map from the stored JSON, then the order numbers are compacted to
            // 0000, 0001, ... before first use.
            favorites = gson.fromJson(json, listType);
            migrateFavorites();
        }
         else {
            // scarto il vecchio set "canalipreferiti"
            Set<String> oldPreferiti = preferences.getStringSet("canalipreferiti", null);
            // Without a stored map the list starts empty; an old set under "canalipreferiti" is
            // dropped rather than converted, and commit writes the removal synchronously.
            if (oldPreferiti == null)
                favorites = new HashMap<>();
            else {
                favorites = new HashMap<>();
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("canalipreferiti");
                editor.commit();
            }

        }
    }

    /**
     * Not synchronized; the first caller's context is kept, and contexts passed on later calls are
     * ignored.
     */
    public static FavoriteChannels getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteChannels(context);
        }
        return instance;
    }

    private void migrateFavorites() {
        // With zero or one entry nothing is renumbered or saved. Example: {"12":"0005","3":"0009"}
        // sorts by value and becomes {"12":"0000","3":"0001"}.
        if (favorites.size() > 1) {
            // rileggo in ordine di posizione e
            //      ricreo lista interna con chiave=codice canale, valore=progressivo (4 cifre)
            int i = 0;
            ArrayList<Pair<Integer, Integer>> preferiti = getSortedEntries();
            favorites.clear();
            for (Pair<Integer, Integer> pair : preferiti) {
                String key = pair.first.toString();
                String value = toPaddedKey(i);
                favorites.put(key, value);
                i++;
            }
            save();
        }
    }

    /**
     * Keeps at most the last four digits and left-pads with zeros: 7 gives "7", then
     * "00007".substring(1) = "0007"; 12345 gives "2345", then "00002345".substring(4) = "2345".
     */
    private String toPaddedKey(Integer item) {
        String output = Integer.toString(item);
        if (output.length()>4)
            output =  output.substring(output.length() - 4);
        return ("0000" + output).substring(output.length());
    }

    public void add(int idPosition, int position) {
        favorites.put(String.valueOf(idPosition), toPaddedKey(position));
    }

    public boolean isFavorite(int idCanale) {
        return favorites.containsKey(String.valueOf(idCanale));
    }

    /**
     * Returns the live map, so changes made through it alter the singleton's state.
     */
    public HashMap<String, String> getFavorites() {
        return this.favorites;
    }

    /**
     * For an id that is not a favourite, this falls back to the padded id itself, e.g. 42 gives
     * "0042".
     */
    public String getPosition(int idPosition) {
        if (favorites.get(String.valueOf(idPosition)) == null)
            return toPaddedKey(idPosition);
        return favorites.get(String.valueOf(idPosition));
    }

    /**
     * Keys and values go through Integer.parseInt, so a non-numeric entry throws
     * NumberFormatException. The sort is stable, so equal order numbers keep the map's iteration
     * order.
     */
    public ArrayList<Pair<Integer, Integer>> getSortedEntries() {
        ArrayList<Pair<Integer, Integer>> canali = new ArrayList<Pair<Integer, Integer>>();

        for (Map.Entry<String, String> entry : this.favorites.entrySet()) {
            int c, p;
            c = Integer.parseInt(entry.getKey());
            p = Integer.parseInt(entry.getValue());
            Pair<Integer, Integer> riga = new Pair<>(c,p);
            canali.add(riga);
        }

        Collections.sort(canali, new Comparator<Pair<Integer, Integer>>() {
            @Override public int compare(Pair<Integer, Integer> p1, Pair<Integer, Integer> p2) {
                return p1.second.compareTo(p2.second);
             }
        });
        return canali;
    }

    public boolean isEmpty() {
        return favorites.isEmpty();
    }

    public void remove(int i) {
        favorites.remove(String.valueOf(i));
    }

    // avoid loop when deleting
    public void removeMissing(ChannelIdSet channelsIds) {
        if (channelsIds == null) {
            return;
        }

        // Keys are collected first and removed after the loop, because removing from the map while
        // iterating its entrySet would throw ConcurrentModificationException. The map is saved
        // even when nothing was removed.
        ArrayList<String> tempFavorites = new ArrayList<String>();
        for (Map.Entry<String, String> entry : this.favorites.entrySet()) {
            String key;
            key = entry.getKey();
            if (!channelsIds.containsKey(Integer.parseInt(key)))
                tempFavorites.add(key); // metto in coda da cancellare
        }
        for(String key: tempFavorites) {
            this.favorites.remove(key);
        }
        this.save();
    }

    public void save() {
        Gson gson = new Gson();
        String json = gson.toJson(favorites);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("canalipreferitihash", json);
        editor.commit();
    }

    /**
     * Replaces the whole map with the list's order: the first id gets "0000", the next "0001", and
     * so on. An id listed twice keeps its later position.
     */
    public void setOrder(ArrayList<Pair<Long, String>> canaliPreferiti) {
        int i = 0;
        favorites.clear();
        for (Pair<Long, String> pair : canaliPreferiti) {
            String key = pair.first.toString();
            String value = toPaddedKey(i);
            favorites.put(key, value);
            i++;
        }
        save();
    }

    /**
     * Returns the category shared by every favourite found in channelRepository. Favourites
     * missing from it are skipped; any differing category gives "", and so does finding no
     * favourite at all.
     */
    public String getCommonCategory(ChannelCache channelRepository) {
        if (channelRepository == null) return "";
        String result = "";
        String lastCat = "";
        for (Map.Entry<String, String> pair : favorites.entrySet()) {
            Canale c = channelRepository.getChannel(Integer.parseInt(pair.getKey()));
            if (c == null) {
                continue;
            }
            if (lastCat.isEmpty()) {
                lastCat = c.getCategory();
                result = c.getCategory();
            }
            else {
                if (!lastCat.equals(c.getCategory())) {
                    return "";
                }
            }

        }
        return result;
    }
}
