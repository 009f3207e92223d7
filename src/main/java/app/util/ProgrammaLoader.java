/*
 * Fetches one TV programme by id from the configured server and turns its JSON into a ProgrammaTV.
 * loadProgramma builds the URL and fetchProgramma queues a GET on the shared Volley queue. The
 * response is decrypted and parsed, and the listener is notified on both success and error. The
 * result is kept in a static field read through getProgramma, and the last error in the error
 * field, so callers read both from onFinished. Parsing stops and leaves programma unchanged when
 * the channel id is missing or not in the channel cache, or when any required field is absent.
 */
package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import app.guide.ui.CacheManager;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.entities.ProgrammaTV;

import config.AppConfig;
import app.date.DateConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgrammaLoader {
    /**
     * Static fields are shared by every instance; each constructor call overwrites context and
     * channelStore and resets programma to null.
     */
    private static Context context;
    private static ProgrammaTV programma;
    private static ChannelCache channelStore;

    private String logTag = "ProgrammaRestBiz";
    private ProgressDialog progressDialog;
    private VolleyError error;
    private String requestTag = "programma_string_req";
    private OnLoadListener listener;

    public ProgrammaLoader(Context context) {
        this.context = context;
        programma = null;
        channelStore = ChannelCache.getInstance(context);
    }

    public static ProgrammaTV getProgramma() {
        return programma;
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Both callbacks set error and, on success, programma, then call onFinished exactly once, so
     * the listener sees a settled state.
     */
    private void fetchProgramma(String url) {
        showDialog();

        Request<String> req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject object = null;
                error = null;

                dismissDialog();

                // The body arrives encrypted and is decrypted before parsing; a null result is
                // recorded as an error rather than parsed.
                response = ContentDecoder.decryptAes(response);
                if (AppConfig.DEBUG)
                    Log.d(logTag, String.valueOf(response));

                try {
                    if (response != null)
                        object = new JSONObject(response);
                    else
                        error = new VolleyError("Errore dati ricevuti null");
                }
                catch (JSONException e) {
                    CacheManager cacheManager = CacheManager.getInstance(AppController.getInstance());
                    // Removing the cached entry for this URL stops the undecodable response from
                    // being served from the cache on the next request.
                    cacheManager.getRequestQueue().getCache().remove(url);

                    error = new VolleyError("Errore decodifica json");
                    if (AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }

                if (object != null) {
                    parseProgramma(object);
                }

                if (listener != null)
                    listener.onFinished();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                error = e;
                if (AppConfig.DEBUG)
                    VolleyLog.d(logTag, "Error: " + e.getMessage());

                dismissDialog();

                AppUtils.logVolleyError(context, e);

                if (listener != null)
                    listener.onFinished();
            }
        });

        // 5 s timeout and up to 3 retries; a backoff multiplier of 1.0 keeps each retry's timeout
        // at 5 s.
        req.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                3,
                1.0F));

        // Tagged with requestTag; the cache entry removed when decoding fails is keyed by the URL.
        CacheManager.getInstance(AppController.getInstance()).addToRequestQueue(req, requestTag);
    }

    /**
     * If any required field is missing (idCanale, ora, oraFine, data, dataFine, nome,
     * descrizione), parsing stops. Missing optional fields keep their defaults. A programme is
     * built only if its channel is present in the channel cache.
     */
    private void parseProgramma(JSONObject jsonProgramma) {
        int cid;
        String startTime, endTime, startDate, endDate, name = null, description = null,
                genere = null, macroGenere = null, webLink = null, imageLink = null;
        // 32 is the space character, which stays as the traffic-light code when semaforo is
        // missing or empty.
        char traffic = (char) 32;
        int epsId = 0, episodeCount = 0;
        String mymoviesId = "";
        float rating = 0;

        if (jsonProgramma == null) {
            return;
        }

        try {
            cid = jsonProgramma.getInt("idCanale");
        } catch (JSONException e) {
            if (AppConfig.DEBUG) {
                e.printStackTrace();
            }
            return;
        }

        if (channelStore.getChannel(cid) == null) {
            return;
        }

        try {
            startTime = jsonProgramma.getString("ora");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            endTime = jsonProgramma.getString("oraFine");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            startDate = jsonProgramma.getString("data");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            endDate = jsonProgramma.getString("dataFine");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            name = jsonProgramma.getString("nome");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            description = jsonProgramma.getString("descrizione");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            genere = jsonProgramma.getString("genere");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            macroGenere = jsonProgramma.getString("macroGenere");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            webLink = jsonProgramma.getString("linkWeb");
        } catch (JSONException e) {
            if (AppConfig.DEBUG)
                e.printStackTrace();
        }

        try {
            imageLink = jsonProgramma.getString("linkImmagine");
        } catch (JSONException e) {
            if (AppConfig.DEBUG)
                e.printStackTrace();
        }

        try {
            String codice = jsonProgramma.getString("semaforo");
            // Only the first character of semaforo is kept.
            if (!codice.isEmpty())
                traffic = jsonProgramma.getString("semaforo").charAt(0);
        } catch (JSONException e) {
            if (AppConfig.DEBUG)
                e.printStackTrace();
        }

        try {
            epsId = jsonProgramma.getInt("id_puntate");
        } catch (JSONException e) {
            // Il campo può non essere valorizzato
        }

        try {
            episodeCount = jsonProgramma.getInt("nPuntate");
        } catch (JSONException e) {
            if (AppConfig.DEBUG)
                e.printStackTrace();
        }

        try {
            mymoviesId = jsonProgramma.getString("linkMymovies");
        } catch (JSONException e) {
            if (AppConfig.DEBUG)
                e.printStackTrace();
        }

        // The rating arrives as a string; a missing or non-numeric value leaves it at 0.
        try {
            rating = Float.parseFloat(jsonProgramma.getString("rating"));
        } catch (JSONException | NumberFormatException e) {
            if (AppConfig.DEBUG)
                e.printStackTrace();
        }

        programma = new ProgrammaTV();
        programma.setChannelId(cid);
        programma.setTitle(name);

        // DateConverter turns each raw date and time pair into the formats stored on the
        // programme.
        DateConverter dateConv = new DateConverter(startDate, startTime);
        String formattedDate = dateConv.getDate();
        String formattedTime = dateConv.getTime();
        programma.setStartDate(formattedDate);
        programma.setStartTime(formattedTime);

        dateConv = new DateConverter(endDate, endTime);
        formattedDate = dateConv.getDate();
        formattedTime = dateConv.getTime();
        programma.setEndDate(formattedDate);
        programma.setEndTime(formattedTime);

        programma.setDescription(description);
        programma.setGenre(genere);
        programma.setSubGenre(macroGenere);
        programma.setWebLink(webLink);
        programma.setLinkImmagine(imageLink);
        programma.setColore(traffic);
        programma.setEpisodesId(epsId);
        programma.setEpisodeCount(episodeCount);
        programma.setLinkMymovies(mymoviesId);
        programma.setRating(rating);
    }

    /**
     * Shows the dialog only if one has been assigned and is currently hidden.
     */
    private void showDialog() {
        if (progressDialog != null && ! progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * The id is inserted unescaped into the k query parameter, followed by the fixed z=no and
     * nazione=se parameters.
     */
    public void loadProgramma(String id_programma) {
        String url = AppConfig.getServerUrl() + "?k=" + id_programma + "&z=no";
        url += "&nazione=se";
        fetchProgramma(url);
    }

    /**
     * Set this before loadProgramma so the callback is in place when the response arrives.
     */
    public void setListener(OnLoadListener listener) {
        this.listener = listener;
    }

    public interface OnLoadListener {
        void onFinished();
    }
}
