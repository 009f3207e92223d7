/*
 * Runs a program search against a remote endpoint and turns the response into a list of programs.
 * search creates a progress dialog and calls request, which builds the query URL from the query
 * text and four hide flags and queues a Volley GET. The response is decoded and parsed into JSON,
 * then parseResults builds the result list. Channel data comes from the shared ChannelCache, so
 * only programs whose channel is known there are kept. The listener's onSearchFinished fires after
 * success or failure, after which getResults and getError report the outcome.
 */
package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.se.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.guide.ui.CacheManager;
import config.AppConfig;
import app.date.DateConverter;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;

/**
 * Esegue la ricerca dei programmi.
 */
public class ProgramSearch {

	/**
	 * Static, so the latest search from any instance replaces the list every instance returns;
	 * null until the first successful parse.
	 */
	private static ListaProgrammiTV results;

	private String tag = ProgramSearch.class.getSimpleName();
	private String requestTag = "ricerca_string_req";
	/**
	 * Fixed at construction; request turns them into exclusion parameters and parseResults uses
	 * two of them for a local filter.
	 */
	private boolean hidePremium;
	private boolean hideSky;
	private boolean hidePrima;
	private boolean hideRsi;
	/**
	 * Static and reassigned by each constructor to the ChannelCache singleton.
	 */
	private static ChannelCache channelCache;
	private Context context;
	private SearchListener listener;
	/**
	 * Created by each search; stays null when the context is null, and then show and dismiss do
	 * nothing.
	 */
	private ProgressDialog progressDialog;
    private VolleyError error;

	public ProgramSearch(Context context, boolean hidePremium, boolean
			hideSky, boolean hidePrima, boolean hideRsi) {
		this.context = context;
        channelCache = ChannelCache.getInstance(context);
		this.hidePremium = hidePremium;
		this.hideSky = hideSky;
		this.hidePrima = hidePrima;
		this.hideRsi = hideRsi;
	}

	/**
	 * Guarded so dismissing a dialog that is already closed or was never created is a no-op.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Converte il risultato in un oggetto con tutti i riferimenti necessari.
	 */
	private void parseResults(JSONArray response) {
	    /*
        Creazione di una lista di programmi.
         */
        results = new ListaProgrammiTV();
		// Log di debug per misurare i tempi impiegati.
        long t0 = System.nanoTime();
		// One converter serves start and end of every program; each setDateTime must be read back
		// with getDate and getTime before the next call.
		DateConverter format = new DateConverter();
		// Ciclo per ogni programma.
		for(int i = 0; i < response.length(); i++) {
			JSONObject jsonObject = null;
			try {
				// An element that is not a JSON object is skipped.
				jsonObject = response.getJSONObject(i);
			}
			catch (JSONException e) {
			    if (AppConfig.DEBUG) {
                    e.printStackTrace();
                }
                continue;
			}
			if(jsonObject != null) {
				// Estrazione ed assegnazione dell'id canale.
				int idCanale = 0;
				try {
					// Without a channel id the entry cannot be matched to a channel, so it is
					// skipped.
					idCanale = jsonObject.getInt("idCanale");
				}
				catch (JSONException e) {
				    if (AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                    continue;
				}
				// Programs whose channel is unknown to the cache, or flagged outside the user's
				// area, are dropped; with no channel map loaded, every program is dropped.
				Canale canale = channelCache.getChannel(idCanale);
				if(canale != null && !canale.isFavorite()) {
					String categoria = canale.getCategory();
					// This local filter drops a category only when its whole name equals the
					// tested text, ignoring case; the other two flags act only through URL
					// parameters.
					if((hideSky && categoria.equalsIgnoreCase("sky")) ||
							(hidePremium && categoria.equalsIgnoreCase("mediaset premium"))) {
						continue;
					}
					String ora = null;
					try {
						// Start and end time and date, title and description are required; any
						// missing one skips the program.
						ora = jsonObject.getString("ora");
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                        continue;
					}
					String ora2 = null;
					try {
						ora2 = jsonObject.getString("oraFine");
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
						continue;
					}
					String data = null;
					try {
						data = jsonObject.getString("data");
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                        continue;
					}
					String data2 = null;
					try {
						data2 = jsonObject.getString("dataFine");
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                        continue;
					}
					String nome = null;
					try {
						nome = jsonObject.getString("nome");
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
						/*
						Titolo nullo non e' accettabile.
						 */
                        continue;
					}
					String descrizione = null;
					try {
						descrizione = jsonObject.getString("descrizione");
					}
					catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					String genere = null;
					try {
						// Genre and macro genre are optional and stay null when absent.
						genere = jsonObject.getString("genere");
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
					String macroGenere = null;
					try {
						macroGenere = jsonObject.getString("macroGenere");
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
					String linkWeb = null;
					try {
						linkWeb = jsonObject.getString("linkWeb");
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
					String linkImmagine = null;
					try {
						linkImmagine = jsonObject.getString("linkImmagine");
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
					char semaforo = ' ';
					try {
						// First character of the string, or a space when it is empty or absent.
						if (!jsonObject.getString("semaforo").isEmpty()) {
							semaforo = jsonObject.getString("semaforo").charAt(0);
						}
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
					}
					int idPuntate = 0;
					try {
						// Episode id defaults to 0 when absent.
						idPuntate = jsonObject.getInt("id_puntate");
					}
					catch (JSONException e) {
					}
                    int nPuntate = 0;
                    try {
                        nPuntate = jsonObject.getInt("nPuntate");
                    }
                    catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
					String linkMymovies = "";
					try {
						linkMymovies = jsonObject.getString("linkMymovies");
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
					float rating = 0;
					try {
						// The rating arrives as text; absent or non-numeric leaves 0.
						rating = Float.parseFloat(jsonObject.getString("rating"));
					}
					catch (JSONException | NumberFormatException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
					String serie = null;
					try {
						serie = jsonObject.getString("s");
						// The literal text "null", in any case, becomes a Java null, since a JSON
						// null comes back from getString as that text.
						if(serie.equalsIgnoreCase("null")) {
							serie = null;
						}
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
					String episodio = null;
					try {
						episodio = jsonObject.getString("e");
						if(episodio.equalsIgnoreCase("null")) {
							episodio = null;
						}
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
					int anno = 0;
					try {
						anno = jsonObject.getInt("anno");
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
					String nazione = null;
					try {
						nazione = jsonObject.getString("nazione");
						if(nazione.equalsIgnoreCase("null")) {
							nazione = null;
						}
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
					String regista = null;
					try {
						regista = jsonObject.getString("regista");
						if(regista.equalsIgnoreCase("null")) {
							regista = null;
						}
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
					String cast = null;
					try {
						cast = jsonObject.getString("cast");
						if(cast.equalsIgnoreCase("null")) {
							cast = null;
						}
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
					String linkTrailer = null;
					try {
						linkTrailer = jsonObject.getString("linktrailer");
						if(linkTrailer.equalsIgnoreCase("null")) {
							linkTrailer = null;
						}
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
					String linkLocandina = null;
					try {
						linkLocandina = jsonObject.getString("linkLocandina");
						if(linkLocandina.equalsIgnoreCase("null")) {
							linkLocandina = null;
						}
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
					// -1 marks a missing score; this "null" check is case-sensitive, and any
					// non-numeric text also leaves -1.
					float imdbRating = -1;
					try {
                        if(!jsonObject.getString("imdbRating").equals("null")) {
                            imdbRating = Float.parseFloat(jsonObject.getString("imdbRating"));
                        }
					}
					catch (JSONException | NumberFormatException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
					String imdbKey = null;
					try {
						imdbKey = jsonObject.getString("imdbKey");
						if(imdbKey.equalsIgnoreCase("null")) {
							imdbKey = null;
						}
					}
					catch (JSONException e) {
                        if (AppConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                    /*
                    Creazione del programma.
                     */
					ProgrammaTV program = new ProgrammaTV();
					program.setChannelId(idCanale);
					program.setTitle(nome);
					// Date and time are normalised through the converter, and the normalised
					// values replace the raw ones before being stored.
					format.setDateTime(data, ora);
					data = format.getDate();
					ora = format.getTime();
					program.setStartDate(data);
					program.setStartTime(ora);
					// End values reuse the converter only after the start values have been read
					// out.
					format.setDateTime(data2, ora2);
					data2 = format.getDate();
					ora2 = format.getTime();
					program.setEndDate(data2);
					program.setEndTime(ora2);
					program.setDescription(descrizione);
					program.setGenre(genere);
					program.setSubGenre(macroGenere);
					program.setWebLink(linkWeb);
					program.setLinkImmagine(linkImmagine);
					program.setColore(semaforo);
					program.setEpisodesId(idPuntate);
					program.setEpisodeCount(nPuntate);
					program.setLinkMymovies(linkMymovies);
					program.setRating(rating);
					program.setStagione(serie);
					program.setEpisodio(episodio);
					program.setAnno(anno);
					program.setNazione(nazione);
					program.setRegista(regista);
					program.setCast(cast);
					program.setLinkTrailer((linkTrailer));
					program.setLinkLocandina((linkLocandina));
					program.setImdbRating((imdbRating));
					program.setImdbKey(imdbKey);
					// Programs are appended in response order.
					results.add(program);
				}
			}

		}
		if(AppConfig.DEBUG) {
			// Log di debug del tempo di esecuzione.
            long t1 = System.nanoTime();
			// Nanoseconds divided by 1,000,000 give milliseconds; 45,000,000 ns logs "45 ms".
			Log.d("RicercaRestBiz", Long.toString((t1 - t0)/1000000) + " ms");
		}
	}

	/**
	 * Processo di ricerca vero e proprio.
	 * Questo metodo esegue una richiesta GET HTTP e decodifica la risposta in un JSONArray.
	 */
	private void request(String query) {
        // Shown before the network call; both listeners dismiss it.
        showProgress();
		String code;
		try {
			// The query is URL-encoded as UTF-8, so "a b" becomes "a+b"; if encoding fails, an
			// empty query is sent.
			code = URLEncoder.encode(query, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			code = "";
			e.printStackTrace();
		}
		String url = AppConfig.getProgramSearchUrl();
		url += "?q=" + code;
		// Each active flag appends an exclusion parameter; country and registration id always
		// follow.
		if (hidePremium) {
			url += "&premium=no";
		}
		if (hideSky) {
			url += "&sky=no";
		}
		if (hidePrima) {
			url += "&prima=no";
		}
		if (hideRsi) {
			url += "&rsi=no";
		}
        url += "&nazione=se";
        url += "&reg=" + NotificationPrefs.getRegistrationId();
		// Final copy so the listener can evict this exact URL from the request cache.
		final String requestUrl = url;
		Request<String> strReq = new StringRequest(Request.Method.GET,
				url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
                // Cleared on any response, then set again if the body is null or cannot be parsed.
                error = null;
				dismissProgress();
                JSONArray jsonResponse = null;
				String jsonString = ContentDecoder.decryptAndUnzip(response);
				if(AppConfig.DEBUG) {
					Log.d(tag, String.valueOf(jsonString));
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
                // When decoding fails parseResults is skipped, so results still holds the previous
                // search's list.
                if (jsonResponse != null) {
                    parseResults(jsonResponse);
                }
                if (listener != null) {
                    listener.onSearchFinished();
                }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
                // Assigned through the outer instance because the parameter shadows the field.
                ProgramSearch.this.error = error;
                if(AppConfig.DEBUG) {
					VolleyLog.d(tag, "Error: " + error.getMessage());
				}
				dismissProgress();
                AppUtils.logVolleyError(context, error);
                if (listener != null) {
                    listener.onSearchFinished();
                }
			}
		});
		// Same policy as the channel fetch: 5000 ms first timeout, 3 retries, each timeout
		// doubling.
		strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
		// Accoda la richiesta per l'esecuzione.
		CacheManager.getInstance(AppController.getInstance()).addToRequestQueue(strReq, requestTag);
	}

	private void showProgress() {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Avvia la ricerca vera e propria.
	 */
	public void search(String query) {
		// A new cancelable dialog for every search, replacing the reference to any earlier one.
		if (context != null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.caricamento));
			progressDialog.setCancelable(true);
		}
		request(query);
	}

    /**
     * Null after a successful response; otherwise the last failure.
     */
    public VolleyError getError() {
        return error;
    }

    /**
     * May be null, or left over from an earlier search when the latest one failed.
     */
    public ListaProgrammiTV getResults() {
        return results;
    }

	public void setListener(SearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Called once per request, whether it succeeded or failed.
	 */
	public interface SearchListener {
		void onSearchFinished();
	}

}
