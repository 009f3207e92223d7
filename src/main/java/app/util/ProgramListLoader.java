/*
 * Downloads a TV programme list for a search query and a tab, decodes it and turns it into a
 * ListaProgrammiTV. load sets the request tag and calls fetchPrograms, which builds the GET URL
 * from the query, the tab and the flags and queues a Volley request. On reply the body goes
 * through ContentDecoder.decryptAndUnzip, then JSONArray, then parsePrograms. Success and failure
 * both end in listener.onLoadFinished, after which getError and getPrograms give the result, so
 * setListener must be called before load. The programme list and channel cache are static, shared
 * by every loader and read by filterByCategory.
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

import config.AppConfig;
import app.guide.ui.CacheManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import app.date.DateConverter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramListLoader {

    /**
     * Called once per load, on success and on failure alike; callers tell the two apart with
     * getError.
     */
    public interface LoadCallback {
        void onLoadFinished();
    }

    private static Context appContext;
    private VolleyError error;
    private String logTag = ProgramSearch.class.getSimpleName();
    private ProgressDialog progressDialog;
    private LoadCallback listener;
    private static ListaProgrammiTV programs;
    private boolean excludePremium;
    private boolean excludeSky;
    private boolean excludePrima;
    private boolean includeRsi;
    private String requestTag;
    /**
     * Static and reassigned by each constructor; filterByCategory and parsePrograms both read it.
     */
    private static ChannelCache channelRepository;

    /**
     * Each include argument is stored in the matching exclude field as it is. When true, each of
     * the four flags adds its "=no" parameter to the URL, and the premium and sky ones also drop
     * those categories while parsing.
     */
    public ProgramListLoader(Context context, boolean includePremium, boolean includeSky, boolean includePrimaCanal, boolean includeRsi) {
        appContext = context;
        channelRepository = ChannelCache.getInstance(appContext);
        excludePremium = includePremium;
        excludeSky = includeSky;
        excludePrima = includePrimaCanal;
        this.includeRsi = includeRsi;
    }

    /**
     * Reads the static list from the last parse, so a load must have completed first. For the
     * favourites label it keeps programmes on favourite channels. Otherwise it keeps those whose
     * cached channel has exactly this category (case-sensitive) and drops channels absent from the
     * cache.
     */
    public static ListaProgrammiTV filterByCategory(String category) {
        ListaProgrammiTV result = new ListaProgrammiTV();
        if (category.equals(AppController.getInstance().getString(R.string.preferiti))) {
            FavoriteChannels favoriteChannels = FavoriteChannels.getInstance(AppController.getInstance());
            for (ProgrammaTV p : programs) {
                int code = p.getChannelId();
                if (favoriteChannels.isFavorite(code)) {
                    result.add(p);
                }
            }
        }
        else {
            for (ProgrammaTV p : programs) {
                int code = p.getChannelId();
                Canale c = channelRepository.getChannel(code);
                if (c != null) {
                    if (c.getCategory().equals(category)) {
                        result.add(p);
                    }
                }
            }
        }
        return result;

    }

    /**
     * Does nothing while progressDialog is null or already hidden.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Returns the index of the first programme on air now, else 0. Null or empty lists, no match
     * and any unparseable date all give 0.
     */
    public static int findCurrentProgramIndex(ListaProgrammiTV listaProgrammiTV) {
        if (listaProgrammiTV == null)
            return 0;
        if (listaProgrammiTV.size() == 0)
            return 0;
        int pos = 0;
        Calendar c = Calendar.getInstance();
        // Formatting now and parsing it back drops seconds and milliseconds, so now can exactly
        // equal a minute-precision start or end.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String now_s = sdf.format(c.getTime());
        try {
            Date now = sdf.parse(now_s);
            for (int i = 0; i < listaProgrammiTV.size(); i++) {
                Date startTime = sdf.parse(listaProgrammiTV.get(i).getStartDate() + " " + listaProgrammiTV.get(i).getStartTime());
                Date endTime = sdf.parse(listaProgrammiTV.get(i).getEndDate() + " " + listaProgrammiTV.get(i).getEndTime());
                // && binds tighter than ||, so this reads (strictly inside) or (equal to start) or
                // (equal to end). At 20:30, a show running 20:00–20:30 is returned before one
                // starting at 20:30 if it comes first in the list.
                if (now.after(startTime) && now.before(endTime) || now.equals(startTime) || now.equals(endTime)) {
                    return i;
                }
            }
        } catch (ParseException e) {

        }
        // Reached when no programme matches, or when a ParseException stopped the loop.
        return pos;
    }

    /*
    * Parsing del JSON e costruzione programs (ListaProgrammiTV)
    *
    * @param response JSONArray
    *
    * */
    private void parsePrograms(JSONArray response) {
        // The static list is replaced before parsing, so every loader sees only this response's
        // programmes; entries that fail are skipped, not carried over from the old list.
        programs = new ListaProgrammiTV();
        long startTime = System.nanoTime();

        JSONObject p;
        int codiceCanale;
        DateConverter dateFormatter = new DateConverter();
        // Entries lacking idCanale, ora, oraFine, data, dataFine, nome or descrizione are skipped
        // with continue. Every other field falls back to a default and the entry is kept.
        for (int i = 0; i < response.length(); i++) {
            try {
                p = response.getJSONObject(i);
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
                continue;
            }
            if (p == null)
                continue;
            try {
                codiceCanale = p.getInt("idCanale");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
                continue;
            }
            // Programmes are dropped when their channel is absent from the cache or marked
            // favourite. Sky and mediaset premium ones (compared ignoring case) are also dropped
            // when their exclude flag is set.
            Canale c = channelRepository.getChannel(codiceCanale);
            if (c == null)
                continue;
            if (c.isFavorite()) {
                //lo salto!
                continue;
            }
            String categoria = c.getCategory();
            if (categoria.equalsIgnoreCase("sky") && excludeSky) {
                //lo salto!
                continue;
            }
            if (categoria.equalsIgnoreCase("mediaset premium") && excludePremium) {
                //lo salto!
                continue;
            }

            String ora;
            try {
                ora = p.getString("ora");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
                continue;
            }
            String oraInizioProgramma = ora;
            String oraFineProgramma;
            try {
                oraFineProgramma = p.getString("oraFine");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
                continue;
            }
            String dataInizioProgramma;
            String dataFineProgramma;
            String data;
            try {
                data = p.getString("data");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
                continue;
            }
            dataInizioProgramma = data;
            try {
                dataFineProgramma = p.getString("dataFine");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
                continue;
            }

            String titoloProgramma;
            String descrizione;
            try {
                titoloProgramma = p.getString("nome");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
                continue;
            }

            descrizione = null;
            try {
                descrizione = p.getString("descrizione");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
                continue;
            }


            String subcategoria = null;
            try {
                subcategoria = p.getString("genere");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            String tipologiaProgramma = null;
            try {
                tipologiaProgramma = p.getString("macroGenere");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            String linkWeb = null;
            try {
                linkWeb = p.getString("linkWeb");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            String linkImmagine = null;
            try {
                linkImmagine = p.getString("linkImmagine");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            // Keeps only the first character; an empty or missing value leaves a space.
            char semaforo = ' ';
            try {
                if (!p.getString("semaforo").isEmpty())
                    semaforo = p.getString("semaforo").charAt(0);
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            // A missing or non-integer value leaves 0.
            int idPuntate = 0;
            try {
                idPuntate = p.getInt("id_puntate");
            } catch (JSONException e) {
            }

            int numPuntate = 0;
            try {
                numPuntate = p.getInt("nPuntate");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            String linkMymovies = "";
            try {
                linkMymovies = p.getString("linkMymovies");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            String valutazione;
            // Stays 0 when the key is missing or its text is not a number: "7.5" gives 7.5f, while
            // "abc" gives 0.
            float rating = 0;
            try {
                valutazione = p.getString("rating");
                rating = Float.parseFloat(valutazione);
            } catch (JSONException | NumberFormatException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            // This and the later text fields become null when the key is missing or its text
            // equals "null" ignoring case.
            String st = null;
            try {
                st = p.getString("s");
                if (st.equalsIgnoreCase("null"))
                    st = null;
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            String et = null;
            try {
                et = p.getString("e");
                if (et.equalsIgnoreCase("null"))
                    et = null;
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            int anno = 0;
            try {
                anno = p.getInt("anno");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            String nazione = null;
            try {
                nazione = p.getString("nazione");
                if (nazione.equalsIgnoreCase("null"))
                    nazione = null;
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            String regista = null;
            try {
                regista = p.getString("regista");
                if (regista.equalsIgnoreCase("null"))
                    regista = null;
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            String cast = null;
            try {
                cast = p.getString("cast");
                if (cast.equalsIgnoreCase("null"))
                    cast = null;
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            String linkTrailer = null;
            try {
                linkTrailer = p.getString("linktrailer");
                if (linkTrailer.equalsIgnoreCase("null"))
                    linkTrailer = null;
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            String linkLocandina = null;
            try {
                linkLocandina = p.getString("linkLocandina");
                if (linkLocandina.equalsIgnoreCase("null"))
                    linkLocandina = null;
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            // -1 stands for no imdbRating; it is kept when the key is missing, is exactly "null",
            // or is not a number.
            float imdbRating = -1;
            try {
                if (!p.getString("imdbRating").equals("null"))
                    imdbRating = Float.parseFloat(p.getString("imdbRating"));
            } catch (JSONException | NumberFormatException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            String imdbKey = null;
            try {
                imdbKey = p.getString("imdbKey");
                if (imdbKey.equalsIgnoreCase("null"))
                    imdbKey = null;
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            ProgrammaTV programmaTV = new ProgrammaTV();
            programmaTV.setChannelId(codiceCanale);
            programmaTV.setTitle(titoloProgramma);
            // One converter serves both ends, so the start date and time must be read before
            // setDateTime is called for the end.
            dateFormatter.setDateTime(dataInizioProgramma, oraInizioProgramma);
            data = dateFormatter.getDate();
            ora = dateFormatter.getTime();
            programmaTV.setStartDate(data);
            programmaTV.setStartTime(ora);
            dateFormatter.setDateTime(dataFineProgramma, oraFineProgramma);
            data = dateFormatter.getDate();
            ora = dateFormatter.getTime();
            programmaTV.setEndDate(data);
            programmaTV.setEndTime(ora);
            programmaTV.setDescription(descrizione);
            programmaTV.setGenre(subcategoria);
            programmaTV.setSubGenre(tipologiaProgramma);
            programmaTV.setWebLink(linkWeb);
            programmaTV.setLinkImmagine(linkImmagine);
            programmaTV.setColore(semaforo);
            programmaTV.setEpisodesId(idPuntate);
            programmaTV.setEpisodeCount(numPuntate);
            programmaTV.setLinkMymovies(linkMymovies);
            programmaTV.setRating(rating);
            programmaTV.setStagione(st);
            programmaTV.setEpisodio(et);
            programmaTV.setAnno(anno);
            programmaTV.setNazione(nazione);
            programmaTV.setRegista(regista);
            programmaTV.setCast(cast);
            programmaTV.setLinkTrailer(linkTrailer);
            programmaTV.setLinkLocandina(linkLocandina);
            programmaTV.setImdbRating(imdbRating);
            programmaTV.setImdbKey(imdbKey);

            programs.add(programmaTV);

        }
        // Duration in whole milliseconds, truncated: 12,700,000 ns logs "12 ms".
        if (AppConfig.DEBUG) {
            long endTime = System.nanoTime();
            long duration = (endTime - startTime);
            String durationMs = Long.toString(duration / 1000000);
            Log.d("PTipologiaRestBiz", durationMs + " ms");

        }
    }

    /**
     * Recupero l'elenco completo dei programmi TV per tutti i canali
     */
    private void fetchPrograms(String q, String tab) {
        showProgressDialog();
        boolean isFav = tab.equals(appContext.getString(R.string.preferiti));

        // For the favourites tab, the server gets the favourites' shared category, or an empty tab
        // when they span several categories or none is cached.
        if (isFav) {
            // salvo in tab la categoria se sono tutti appartenenti alla stessa
            FavoriteChannels favoriteChannels = FavoriteChannels.getInstance(appContext);
            if (favoriteChannels != null) {
                tab = favoriteChannels.getCommonCategory(channelRepository);
            } else
                tab = "";
        }
        String qEnc = "";
        try {
            // Every Java platform must support UTF-8, so the catch is not reached in practice.
            qEnc = URLEncoder.encode(q, "utf-8");
            tab = URLEncoder.encode(tab, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Parameters append in a fixed order, e.g. ?q=a+b&sky=no&nazione=se&reg=..&tab=... tab is
        // encoded the same way.
        String url = AppConfig.getServerUrl() + "?q=" + qEnc;
        if (excludePremium)
            url = url + "&premium=no";
        if (excludeSky)
            url = url + "&sky=no";
        if (excludePrima)
            url = url + "&prima=no";
        if (includeRsi)
            url = url + "&rsi=no";
        url = url + "&nazione=se";
        url = url + "&reg=" + NotificationPrefs.getRegistrationId();
        url = url + "&tab=" + tab;

        // A final copy of url for the listener below, since url was reassigned and so cannot be
        // captured.
        final String requestUrl = url;
        StringRequest jsonRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Clears any error left on this instance by an earlier load.
                    error = null;
                    hideProgressDialog();
                    JSONArray array = null;
                    String s = ContentDecoder.decryptAndUnzip(response);
                    if (AppConfig.DEBUG) Log.d(logTag, String.valueOf(s));
                    try {
                        if (s!=null)
                            array = new JSONArray(s);
                        else
                            error = new VolleyError("Errore dati ricevuti null");
                    } catch (JSONException e) {
                        // Drops Volley's cached reply for this URL, so the same undecodable body
                        // is not served again on the next identical request.
                        CacheManager.getInstance(AppController.getInstance()).getRequestQueue().getCache().remove(requestUrl);
                        error = new VolleyError("Errore decodifica json");
                        if (AppConfig.DEBUG) e.printStackTrace();

                    }
                    // Only a parsed array replaces programs; after either error the previous list
                    // stays.
                    if (array != null)
                        parsePrograms(array);
                    if (listener != null)
                        listener.onLoadFinished();

                }
            }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError vError) {
                error = vError;
                if (AppConfig.DEBUG) VolleyLog.d(logTag, "Error: " + vError.getMessage());
                hideProgressDialog();
                AppUtils.logVolleyError(appContext, vError);
                if (listener != null)
                    listener.onLoadFinished();
            }
        });
        // Timeout 5000 ms, up to 3 retries, backoff multiplier 1. Volley adds timeout × multiplier
        // on each retry, so the attempts wait 5, 10, 20 and 40 seconds.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        // Queued under requestTag, which is the query text set by load.
        CacheManager.getInstance(AppController.getInstance()).addToRequestQueue(jsonRequest, requestTag);
    }

    private void showProgressDialog() {
        if (progressDialog!= null)
            if (!progressDialog.isShowing())
                progressDialog.show();
    }

    /**
     * Hides the dialog only; the queued request still runs and the listener still fires.
     */
    public void cancelLoading() {
        hideProgressDialog();
    }

    /**
     * The tag must be set before fetchPrograms, which queues requests under it.
     */
    public void load(String q, String tab) {
        this.requestTag = q;
        fetchPrograms(q, tab);
    }

    public VolleyError getError() {
        return error;
    }

    /**
     * The static list shared by every loader; null until the first successful parse.
     */
    public ListaProgrammiTV getPrograms() {
        return programs;
    }

    public void setListener(LoadCallback callback) {
        listener = callback;
    }

}
