/*
 * Fetches one channel's schedule for one date from the server with Volley, decodes the body with
 * ContentDecoder, parses the JSON array into ProgrammaTV objects and keeps them in a static
 * ListaProgrammiTV shared by every instance. A caller creates an instance, sets a listener and
 * calls loadSchedule, which prepares a ProgressDialog and queues a GET request on the CacheManager
 * request queue. Success and failure both close the dialog, record the outcome in error and call
 * onLoaded, after which the listener reads getProgrammes and getError. Because the list is static,
 * a later load on any instance replaces the result of an earlier one.
 */
package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.se.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.AppConfig;
import app.date.DateConverter;
import app.guide.ui.CacheManager;

/**
 * Loads the EPG for one channel and one day from the server and stores it
 * in the in-memory cache {@link #cachedProgrammes}.
 */
public class ScheduleLoader {

    /**
     * Used as the tag for debug log output.
     */
    private String tag = ScheduleLoader.class.getSimpleName();

    private String arrayRequestTag = "jarray_req";

    private ProgressDialog progressDialog;
    private Context context;
    private Fragment fragment;
    private ScheduleListener listener;

    /**
     * Shared by all instances; it is null before the first successful parse and after a network
     * error, and replaced on each parse.
     */
    private static ListaProgrammiTV cachedProgrammes;

    /**
     * Tag passed along with the request when it is added to the CacheManager queue.
     */
    private String scheduleRequestTag = "palinsesto_string_req";

    /**
     * Outcome of the last response: null after a parsed body, otherwise a VolleyError for null
     * data, bad JSON or a network failure.
     */
    private VolleyError error;

    public ScheduleLoader(Context c) {
        context = c;
    }

    /**
     * May return null, and may return a list filled by a different instance's load.
     */
    public static ListaProgrammiTV getProgrammes () {
        return cachedProgrammes;
    }

    private void dismissProgress () {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Entries missing idCanale, ora, oraFine, data, dataFine, nome, descrizione or id_programmi
     * are skipped; every other field gets a default when absent. Bad entries are dropped one by
     * one, so the result can be partial or empty.
     */
    private static void parseProgrammes(JSONArray arry) {
        String nome, descrizione, info_genere, info_macrogenere, link_web,
                imageLink, link_imdb, linkMymovies;
        char semaforo;
        int id_canale, idProgramma, id_puntate, episodi, annoPubblicazione;

        JSONObject obj;

        // The list is replaced before the loop, so readers see the new list even when few or no
        // entries survive.
        cachedProgrammes = new ListaProgrammiTV();

        // Start time for the debug timing at the end.
        long sysNanoTime = System.nanoTime();

        // One converter is reused for the start and end of every entry; its date and time are read
        // right after each setDateTime.
        DateConverter c = new DateConverter();

        for (int i = 0; i < arry.length(); i++) {

            try {
                // A non-object element throws here and is skipped by the outer catch.
                obj = arry.getJSONObject(i);

                if (obj == null)
                    continue;

                try {
                    id_canale = obj.getInt("idCanale");
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                    continue;
                }
                String data_inizio_string, ora_inizio_string, data_fine_string, ora_fine_string;

                try {
                    ora_inizio_string = obj.getString("ora");
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                    continue;
                }

                try {
                    ora_fine_string = obj.getString("oraFine");
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                    continue;
                }

                try {
                    data_inizio_string = obj.getString("data");
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                    continue;
                }

                try {
                    data_fine_string = obj.getString("dataFine");
                    nome = obj.getString("nome");
                } catch (JSONException je) {
                    je.printStackTrace();
                    continue;
                }

                try {
                    descrizione = obj.getString("descrizione");
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                    continue;
                }

                // genere is optional and stays null when absent.
                try {
                    info_genere = obj.getString("genere");
                } catch (JSONException je) {

                    info_genere = null;
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                try {
                    info_macrogenere = obj.getString("macroGenere");
                } catch (JSONException je) {
                    info_macrogenere = null;
                    if (AppConfig.DEBUG) je.printStackTrace();

                }

                try {
                    link_web = obj.getString("linkWeb");
                } catch (JSONException je) {
                    link_web = null;
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                try {
                    imageLink = obj.getString("linkImmagine");
                } catch (JSONException je) {
                    imageLink = null;
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                // Takes the first character of semaforo, falling back to a space when it is
                // missing or empty.
                semaforo = ' ';
                try {
                    if (!obj.getString("semaforo").isEmpty())
                        semaforo = obj.getString("semaforo").charAt(0);
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                // Missing id_puntate and nPuntate both default to 0.
                try {
                    id_puntate = obj.getInt("id_puntate");
                } catch (JSONException je) {
                    id_puntate = 0;
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                try {
                    episodi = obj.getInt("nPuntate");
                } catch (JSONException je) {
                    episodi = 0;
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                // Unlike the other optional links, a missing linkMymovies becomes an empty string
                // rather than null.
                try {
                    linkMymovies = obj.getString("linkMymovies");
                } catch (JSONException je) {
                    linkMymovies = "";
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                // Required, though read late: an entry without it is dropped after its optional
                // fields have been read.
                try {
                    idProgramma = obj.getInt("id_programmi");
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                    continue;
                }

                // Parsed from a string; missing or non-numeric input leaves 0, while "7.5" gives
                // 7.5f.
                float rating = 0f;
                try {
                    rating = Float.parseFloat(obj.getString("rating"));
                } catch (JSONException | NumberFormatException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                // org.json's getString returns the text "null" for a JSON null, so that text, in
                // any case, is turned back into a real null; the same applies to the fields below.
                String stagione = null;
                try {
                    stagione = obj.getString("s");
                    if (stagione.equalsIgnoreCase("null"))
                        stagione = null;
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                String episodio = null;
                try {
                    episodio = obj.getString("e");
                    if (episodio.equalsIgnoreCase("null"))
                        episodio = null;
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                annoPubblicazione = 0;
                try {
                    annoPubblicazione = obj.getInt("anno");
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                String nazione = null;
                try {
                    nazione = obj.getString("nazione");
                    if (nazione.equalsIgnoreCase("null"))
                        nazione = null;
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                String regista = null;
                try {
                    regista = obj.getString("regista");
                    if (regista.equalsIgnoreCase("null"))
                        regista = null;
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                String cast = null;
                try {
                    cast = obj.getString("cast");
                    if (cast.equalsIgnoreCase("null"))
                        cast = null;
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                String linkTrailer = null;
                try {
                    linkTrailer = obj.getString("linktrailer");
                    if (linkTrailer.equalsIgnoreCase("null"))
                        linkTrailer = null;
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                String linkLocandina = null;
                try {
                    linkLocandina = obj.getString("linkLocandina");
                    if (linkLocandina.equalsIgnoreCase("null"))
                        linkLocandina = null;
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                // -1 means no rating; it stays -1 when the field is missing, equals "null"
                // exactly, or is not a number.
                float imdbRating = -1;
                try {
                    if (!obj.getString("imdbRating").equals("null"))
                        imdbRating = Float.parseFloat(obj.getString("imdbRating"));
                } catch (JSONException | NumberFormatException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                link_imdb = null;
                try {
                    link_imdb = obj.getString("imdbKey");
                    if (link_imdb.equalsIgnoreCase("null"))
                        link_imdb = null;
                } catch (JSONException je) {
                    if (AppConfig.DEBUG) je.printStackTrace();
                }

                ProgrammaTV p = new ProgrammaTV();

                p.setChannelId(id_canale);

                p.setTitle(nome);

                // The raw date and time strings are replaced by the converter's output before they
                // are stored.
                c.setDateTime(data_inizio_string, ora_inizio_string);
                data_inizio_string = c.getDate();
                ora_inizio_string = c.getTime();

                p.setStartDate(data_inizio_string);
                p.setStartTime(ora_inizio_string);

                c.setDateTime(data_fine_string, ora_fine_string);
                data_fine_string = c.getDate();
                ora_fine_string = c.getTime();

                p.setEndDate(data_fine_string);
                p.setEndTime(ora_fine_string);

                p.setDescription(descrizione);
                p.setGenre(info_genere);
                p.setSubGenre(info_macrogenere);
                p.setWebLink(link_web);
                p.setLinkImmagine(imageLink);
                p.setColore(semaforo);
                p.setEpisodesId(id_puntate);
                p.setEpisodeCount(episodi);
                p.setLinkMymovies(linkMymovies);
                p.setIdProgramma(idProgramma);
                p.setRating(rating);

                p.setStagione(stagione);
                p.setEpisodio(episodio);
                p.setAnno(annoPubblicazione);
                p.setNazione(nazione);
                p.setRegista(regista);
                p.setCast(cast);
                p.setLinkTrailer(linkTrailer);
                p.setLinkLocandina(linkLocandina);

                p.setImdbRating(imdbRating);
                p.setImdbKey(link_imdb);

                // Added only after every required field was read, so each entry in the list has
                // them all.
                cachedProgrammes.add(p);


            } catch (JSONException je) {
                if (AppConfig.DEBUG) je.printStackTrace();
            }
        }

        // Elapsed nanoseconds divided by 1,000,000 give whole milliseconds; for example,
        // 12,500,000 ns logs "12 ms".
        if (AppConfig.DEBUG) {
            long stopNanoTime = System.nanoTime();
            Long duration = stopNanoTime - sysNanoTime;
            duration = duration / 1000000;
            Log.d("PalinsestoRestBiz", Long.toString(duration) + " ms");
        }
    }

    /**
     * Example: channel 12 produces the base URL plus "?canale=12&data=" + dateString +
     * "&z=si&nazione=se&reg=", and reg is empty because getRegistrationId returns "".
     */
    private void requestSchedule(int idChannel, String dateString) {

        showProgress();

        String url = AppConfig.getScheduleUrl();
        url += "?canale=" + idChannel;
        url += "&data=" + dateString;
        url += "&z=si";
        url += "&nazione=se";

        String regId = NotificationPrefs.getRegistrationId();
        url += "&reg=" + regId;

        // A final copy is needed so the callback can use it as the cache key to evict.
        final String requestUrl = url;
        Request<String> string_request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Cleared first, so a success after an earlier failure reports no error unless
                // this body is bad.
                error = null;
                JSONArray jarr = null;
                dismissProgress();

                // May return null; that case is turned into an error just below.
                s = ContentDecoder.decryptAndUnzip(s);

                if (AppConfig.DEBUG) Log.d(tag, String.valueOf(s));

                try {
                    if (s != null)
                        jarr = new JSONArray(s.toString());
                    else
                        error =  new VolleyError("Errore dati ricevuti null");
                } catch (JSONException e) {
                    // Evicts the response cached under this URL, so a body that would not parse is
                    // not served again from Volley's cache on the next identical request.
                    CacheManager cm = CacheManager.getInstance(AppController.getInstance());
                    cm.getRequestQueue().getCache().remove(requestUrl);
                    error =  new VolleyError("Errore decodifica json");
                    if (AppConfig.DEBUG) e.printStackTrace();
                }

                // When the data was null or the JSON was bad, cachedProgrammes is left as it was,
                // so it still holds the previous load's list.
                if (jarr != null) {
                    parseProgrammes(jarr);
                }

                // Called on every outcome, so the listener must check getError to tell success
                // from failure.
                if (listener != null)
                    listener.onLoaded();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                error =  volleyError;
                if (AppConfig.DEBUG) VolleyLog.d(tag, "Error: " + volleyError.getMessage());

                dismissProgress();
                // Unlike the bad-data path, a network error clears the shared list.
                cachedProgrammes = null;

                if (listener != null)
                    listener.onLoaded();
            }
        });

        // Volley's policy with a 5000 ms timeout, 3 retries and multiplier 1 doubles the timeout
        // on each retry: 5 s, 10 s, 20 s, then 40 s, for up to four attempts.
        string_request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));

        CacheManager cm = CacheManager.getInstance(AppController.getInstance());
        cm.addToRequestQueue(string_request, scheduleRequestTag);
    }

    /**
     * Does nothing when no dialog was created or it is already visible.
     */
    private void showProgress () {
        if (progressDialog == null || progressDialog.isShowing())
            return;
        progressDialog.show();
    }

    /**
     * Builds a new dialog on every call, preferring the fragment's activity over the stored
     * context, then starts the request.
     */
    public void loadSchedule(int idChannel, String dateString) {

        if (fragment != null) {
            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setMessage(fragment.getActivity().getString(R.string.caricamento));
            progressDialog.setCancelable(true);
        }
        else if (context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.caricamento));
            progressDialog.setCancelable(true);
        }

        requestSchedule(idChannel, dateString);
    }

    public void reset() {
    }

    /**
     * Meaningful only after onLoaded has fired for the last request.
     */
    public VolleyError getError() { return error; }

    /**
     * Read when the response arrives, so it only needs to be set before then.
     */
    public void setListener(ScheduleListener listener) {
        this.listener = listener;
    }

    /**
     * One callback covers both success and failure; results are read through getProgrammes and
     * getError.
     */
    public interface ScheduleListener {
        public void onLoaded();
    }
}
