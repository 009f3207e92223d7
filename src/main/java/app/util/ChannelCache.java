/*
 * Keeps a process-wide cache of channels keyed by channel id, plus an ordered list of group names,
 * filled from a remote channel list and saved to a private file. The constructor, normally reached
 * through getInstance, reads four hide preferences and restores the saved state. reload rereads
 * those preferences, clears both collections and fetches again, while refresh fetches only when no
 * channel map is loaded. fetchChannels decodes the response, parseChannels rebuilds channels and
 * groups and saves them, and the registered listener is told through onChanged after both success
 * and failure. The lookups by id, number, name, type and group all read the same static channel
 * map.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaCanali;
import com.dalleren.guidatv.se.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.guide.ui.CacheManager;
import config.AppConfig;
import logging.Logger;
import model.ChannelIdSet;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;

/**
 * Cache della lista delle tv e gestione dei gruppi delle tv.
 */
public class ChannelCache {

    /**
     * Hide flags read from the default shared preferences; they only decide which categories
     * become groups, never which channels are stored.
     */
    private static boolean hideSky;
	private static boolean hideMediasetPremium;
	private static boolean hidePrimaFila;
	private static boolean hideRsi;
	/**
	 * channels and groups are static, so every instance shares them; both are null until loaded
	 * from file or parsed.
	 */
	private static ChannelIdSet channels;
	private static ArrayList<String> groups;
	private static FavoriteChannels favorites;
    /**
     * Held statically so the static parse, load and save methods can reach resources and private
     * files.
     */
    private static Context appContext;
    private static ChannelCache instance;
    private String tag = ChannelCache.class.getSimpleName();
    private String arrayRequestTag = "jarray_req";
    private String channelsRequestTag = "canali_string_req";
    /**
     * A single listener; setListener replaces any earlier one.
     */
    private ChannelListener listener;
    /**
     * Last fetch failure; set to null when a response arrives and replaced if that response cannot
     * be decoded.
     */
    private VolleyError error;

    /**
     * A null context is only logged and construction continues with it.
     */
    public ChannelCache(Context context) {
        if (context == null) {
            Log.e(tag, "Context null");
        }
        appContext = context;
        favorites = FavoriteChannels.getInstance(appContext);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences
                (appContext);
		hideSky = prefs.getBoolean("pref_key_hide_sky", false);
		hideMediasetPremium = prefs.getBoolean("pref_key_hide_mediasetpremium",
				false);
		hidePrimaFila = prefs.getBoolean("pref_key_hide_primafila", false);
		hideRsi = prefs.getBoolean("pref_key_hide_rsi", false);
        // Restoring saved state here lets lookups work before any network fetch; if the file is
        // missing or unreadable, channels stays null and refresh will fetch.
        loadState();
    }

    /**
     * Creates the instance on first call only; later calls ignore their context argument.
     */
    public static ChannelCache getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelCache(context);
        }
        return instance;
    }

	private void resetState() {
	}

	/**
	 * Converte il risultato in un oggetto con tutti i riferimenti necessari.
	 */
	private static void parseChannels(JSONArray response) {
		// Both collections are replaced rather than merged, so channels absent from the new
		// response disappear.
		channels = new ChannelIdSet();
		groups = new ArrayList<>();
        // When there are favorites, their group is added before any category, so it heads the
        // group list.
        if (!favorites.isEmpty()) {
            groups.add(appContext.getString(R.string.preferiti));
        }
		for (int i = 0; i < response.length(); i++) {
			JSONObject channel = null;
			try {
				channel = response.getJSONObject(i);
				if (channel == null) {
                    continue;
                }
				// A missing required key throws JSONException, caught at the bottom, which skips
				// only this entry; zona, urlPaginaDiretta and colore are optional and default to
				// empty.
				int id = channel.getInt("id_canale");
				String nome_canale = channel.getString("nome");
				String gruppo_canale = channel.getString("gruppo");
				String categoria = channel.getString("gruppoTab");
				int posizione = channel.getInt("lcn");
               String codice = channel.getString("lcnExtra");
				int type = channel.getInt("satCh");
                String zona;
                try {
                    zona = channel.getString("zona");
                } catch (JSONException e) {
                    zona = "";
                    e.printStackTrace();
                }
				String linkGuida = "";
				try {
					linkGuida = channel.getString("urlPaginaDiretta");
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				String colore = "";
				try {
					colore = channel.getString("colore");
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				Canale canale = new Canale();
				canale.setNumber(id);
				canale.setName(nome_canale);
				canale.setLogoUrl(gruppo_canale);
				canale.setCategory(categoria);
				canale.setPosition(posizione);
                canale.setCode(codice);
				canale.setType(type);
                canale.setDescription(zona);
				canale.setSchedule(linkGuida);
				// With a zone given, the flag is set to true when the location store reports the
				// zone outside the user's area; getChannelsByGroup and ProgramSearch then leave
				// such channels out.
				if (!zona.isEmpty()) {
					canale.setFavorite(!LocationStore.isInArea(zona, appContext));
				}
				canale.setImage(colore);
				// Every parsed channel is stored whatever its category.
				channels.put(id, canale);
				// A category becomes a group only if no active hide flag matches it and it is not
				// listed yet, so groups keep first-seen order without duplicates. The first test
				// is a lowercase prefix match; the other three are whole-name matches ignoring
				// case.
				if((!hideSky || !categoria.toLowerCase().startsWith("sky")) &&
						(!hideMediasetPremium || !categoria.equalsIgnoreCase(
								"mediaset premium")) &&
						(!hidePrimaFila || !categoria.equalsIgnoreCase("sky " +
								"primafila")) &&
                        (!hideRsi || !categoria.equalsIgnoreCase("rsi")) &&
                        !groups.contains(categoria)) {
					groups.add(categoria);
                }
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Saved after each parse so a later launch can restore without fetching.
		saveState();
	}

	/**
	 * Returns true only when both objects were read; a missing file, a class failure or an IO
	 * failure returns false.
	 */
	private static boolean loadState() {
        channels = null;
        groups = null;
		try (FileInputStream fis = appContext.openFileInput("stateCanali");
			 ObjectInputStream is = new ObjectInputStream(fis)) {
			try {
                channels = (ChannelIdSet) is.readObject();
                // Objects must be read in the order saveState writes them: channel map first, then
                // group list.
                groups = (ArrayList<String>) is.readObject();
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
				channels = null;
				return false;
			}
			return true;
		}
		catch (FileNotFoundException e ) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
			channels = null;
		}
		return false;
	}

    private void fetchChannels() {
        prepareFetch();
        // Fixed flag and country parameters, then the registration id from NotificationPrefs.
        String url = AppConfig.getChannelsUrl() + "?z=si";
        url += "&nazione=se";
        url += "&reg=" + NotificationPrefs.getRegistrationId();
        // Final copy so the anonymous listener can evict this exact URL from the request cache.
        final String requestUrl = url;
        Request<String> strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                error = null;
                JSONArray jsonResponse = null;
                resetState();
                // The body goes through decryptAndUnzip before JSON parsing; a null result is
                // reported as an error.
                String jsonString = ContentDecoder.decryptAndUnzip(response);
                if(AppConfig.DEBUG) {
                    Logger.tag(tag).log(jsonString);
                }
                try {
                    if (jsonString != null) {
                        jsonResponse = new JSONArray(jsonString);
                    }
                    else {
                        error = new VolleyError("Errore dati ricevuti null");
                    }
                }
                catch (JSONException e) {
                    /*
                    Eliminazione della cache in caso di errore decodifica del json.
                     */
                    CacheManager.getInstance(AppController.getInstance()).getRequestQueue().getCache().remove
                            (requestUrl);
                    error = new VolleyError("Errore decodifica json");
                    if (AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
                // On a null or unparseable body parseChannels is skipped, so channels keeps what
                // it held (null after reload) while the listener is still notified.
                if (jsonResponse != null) {
                    parseChannels(jsonResponse);
                }
                // The listener fires on success and failure alike, so it must check state itself,
                // for example getChannelMap() returning null.
                if (listener != null) {
                    listener.onChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ChannelCache.this.error = error;
                if(AppConfig.DEBUG) {
                    VolleyLog.d(tag, "Error: " + error.getMessage());
                }
                resetState();
                AppUtils.logVolleyError(appContext, error);
                if (listener != null) {
                    listener.onChanged();
                }
            }
        });
        // 5000 ms initial timeout and up to 3 retries; with multiplier 1.0 Volley adds the current
        // timeout to itself on each retry, so attempts wait 5000, 10000, 20000 and 40000 ms.
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        // Accoda la richiesta per l'esecuzione.
        CacheManager.getInstance(AppController.getInstance()).addToRequestQueue(strReq, channelsRequestTag);
    }

	/**
	 * Writes the map, then the groups, replacing the previous file; returns false on IO failure, a
	 * result parseChannels ignores.
	 */
	private static boolean saveState() {
		try (FileOutputStream fos = appContext.openFileOutput("stateCanali", Context.MODE_PRIVATE);
			 ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(channels);
            os.writeObject(groups);
			return true;
		}
		catch (FileNotFoundException e ) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

    private void prepareFetch() {
    }

    /**
     * Flags are reread because they only take effect during parsing; clearing first makes lookups
     * return null until the fetch completes.
     */
    public void reload() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences
                (appContext);
        hideSky = prefs.getBoolean("pref_key_hide_sky", false);
        hideMediasetPremium = prefs.getBoolean("pref_key_hide_mediasetpremium",
                false);
        hidePrimaFila = prefs.getBoolean("pref_key_hide_primafila", false);
        hideRsi = prefs.getBoolean("pref_key_hide_rsi", false);
        groups = null;
        channels = null;
        fetchChannels();
    }

    /**
     * With a loaded map the listener is notified at once; otherwise the notice comes later from
     * the fetch callbacks.
     */
    public void refresh() {
        if (channels == null) {
            fetchChannels();
        }
        else if (listener != null) {
            listener.onChanged();
        }
    }

	public void reset() {
		resetState();
	}

	/**
	 * Returns null when nothing is loaded or the id is unknown.
	 */
	public Canale getChannel(int channelId) {
		if (channels != null) {
            return channels.get(channelId);
		}
		return null;
	}

	/**
	 * Returns the first channel whose position equals lcn or whose comma-separated code list
	 * contains it once spaces are removed. For example, code "12, 512" becomes "12,512" and
	 * matches lcn 512.
	 */
	public Canale getChannelByLcn(int lcn) {
        for (Map.Entry<Integer, Canale> entry: channels.entrySet()) {
			String codeList = entry.getValue().getCode();
			codeList = codeList.replace(" ", "");
			String[] codes = codeList.split(",");
			if (entry.getValue().getPosition() == lcn ||
					Arrays.asList(codes).contains(Integer.toString(lcn))) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Case-insensitive name match; the first hit in map iteration order wins.
	 */
	public Canale getChannelByName(String name) {
        for (Map.Entry<Integer, Canale> entry: channels.entrySet()) {
			if (entry.getValue().getName().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Returns the first channel whose type equals the argument.
	 */
	public Canale getChannelBySatCh(int type) {
        for (Map.Entry<Integer, Canale> entry: channels.entrySet()) {
			if (entry.getValue().getType() == type) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * For the favorites group name, collects favorite channels, stores each one's favorite
	 * position in currentProgram and sorts by it. For any other name, collects channels of that
	 * category except those flagged outside the user's area.
	 */
	public ListaCanali getChannelsByGroup(String group) {
		ListaCanali canali = new ListaCanali();
        for (Map.Entry<Integer, Canale> entry: channels.entrySet()) {
			if (group.equalsIgnoreCase(appContext.getString(R.string.preferiti))) {
			    if (favorites.isFavorite(entry.getValue().getNumber())) {
                    entry.getValue().setCurrentProgram(favorites.getPosition(entry
                            .getValue().getNumber()));
                    canali.add(entry.getValue());
                }
            }
			else if ((entry.getValue().getCategory().equalsIgnoreCase(group)) &&
                    !entry.getValue().isFavorite()) {
				canali.add(entry.getValue());
			}
		}
		if (group.equalsIgnoreCase(appContext.getString(R.string.preferiti))) {
			Collections.sort(canali, new Comparator<Canale>() {
				public int compare(Canale o1, Canale o2) {
					// At this point currentProgram holds the favorite positions set above, so this
					// orders channels as the user ranked them.
					return o1.getCurrentProgram().compareTo(o2.getCurrentProgram());
				}
			});
		}
		return canali;
	}

	/**
	 * Returns a copy, and drops the favorites group when favorites became empty after parsing;
	 * null when nothing is loaded.
	 */
	public ArrayList<String> getGroups() {
		if(groups != null) {
			ArrayList<String> list = new ArrayList(groups);
            if (favorites.isEmpty()) {
                list.remove(appContext.getString(R.string.preferiti));
            }
            return list;
		}
		return null;
	}

    /**
     * Returns the shared map itself, not a copy.
     */
    public ChannelIdSet getChannelMap() {
        return channels;
    }

    public void setListener(ChannelListener listener) {
        this.listener = listener;
    }

    /**
     * Notified after each fetch attempt, and by refresh when data is already loaded.
     */
    public interface ChannelListener {
        void onChanged();
    }
}
