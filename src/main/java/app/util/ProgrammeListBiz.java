/*
 * Fetches TV programmes from the server with a Volley GET request, decodes the body with
 * ContentDecoder and parses the JSON array into a static programme list. That list is then
 * filtered and ordered for the UI by tab or with favourite channels first. Callers construct an
 * instance with the exclusion flags, register a ProgrammeLoadListener, and call loadProgrammes or
 * loadProgrammeById. When the request ends, they call getError and, on success, one of the static
 * getters. The programme list, category list, list type, context and both channel stores are
 * static, so all instances share them, and each new constructor call replaces the context and
 * stores.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.guide.ui.CacheManager;
import config.AppConfig;
import app.date.DateConverter;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

/**
 * Support class for loading the programmes from the server
 */
public class ProgrammeListBiz
{

    /**
     * Called on both the success and the failure path of a request, so implementers must check
     * getError to tell the two apart.
     */
    public interface ProgrammeLoadListener
    {
        void onLoaded();
    }

    /**
     * requestTag queues the request; the cached entry removed after a JSON error is keyed by the
     * request's URL.
     */
    private String logTag = ProgrammeListBiz.class.getSimpleName();
    private String requestTag = "programmi_string_req";

    /**
     * Static and set by every constructor, so the static getters only work after at least one
     * instance has been created.
     */
    private static Context appContext;
    private static ChannelCache channelStore;
    private static FavoriteChannels favoritesStore;

    /**
     * Each flag adds its own "no" parameter to the list URLs; sky and premium are also filtered on
     * the client while parsing.
     */
    private boolean excludePremium;
    private boolean excludeSky;
    private boolean excludePrima;
    private boolean excludeRsi;

    /**
     * Stays null until the first successful parse; after that, each parse replaces it with a new
     * list, and failed requests leave the previous one in place.
     */
    private static ListaProgrammiTV allProgrammes = null;
    private static ArrayList<String> channelNames = null;
    /**
     * Set by loadProgrammes before the URL is built and read by getProgrammesForTab to decide
     * whether the favourites tab is re-sorted.
     */
    private static int listType;

    private ProgrammeLoadListener listener;
    /**
     * Reset to null when a response arrives, then set again if the body is null or not valid JSON,
     * or if Volley reports an error.
     */
    private VolleyError error;
    private ProgressDialog progressDialog;

    /**
     * constructor
     * @param cntx App context
     */
    public ProgrammeListBiz(Context cntx, boolean excl_premium, boolean excl_sky, boolean excl_prima,
                            boolean excl_rsi)
    {
        appContext = cntx;
        channelStore = ChannelCache.getInstance(appContext);
        favoritesStore = FavoriteChannels.getInstance(appContext);
        excludePremium = excl_premium;
        excludeSky = excl_sky;
        excludePrima = excl_prima;
        excludeRsi = excl_rsi;
    }

    /**
     * Builds the list of programmes with the favorite channels first
     * @return the ordered list of programmes
     */
    public static ListaProgrammiTV getProgrammesFavoritesFirst()
    {
        // With no favourites the shared list is returned as it is, not a copy; otherwise a new
        // list is built. allProgrammes must already be loaded.
        if (favoritesStore.isEmpty())
            return allProgrammes;

        ListaProgrammiTV categoryProgrammesList = new ListaProgrammiTV();
        ListaProgrammiTV consuetoProgrammesList = new ListaProgrammiTV();
        // This is a stable split: favourite-channel programmes first, then the rest, each group in
        // server order. For example, channels A(fav), B, A(fav) become A, A, B.
        Iterator<ProgrammaTV> it = allProgrammes.iterator();
        while (it.hasNext()) {
            ProgrammaTV pr = it.next();
            if (favoritesStore.isFavorite(pr.getChannelId()))
                categoryProgrammesList.add(pr);
            else
                consuetoProgrammesList.add(pr);
        }
        // append the usual programmes after the fovorites ones
        categoryProgrammesList.addAll(consuetoProgrammesList);

        return categoryProgrammesList;
    }

    /**
     * Builds a list of programmes belonging to the specified tab
     * @param tab name of the desired tab (channels category)
     * @return list of programmes of that tab
     */
    public static ListaProgrammiTV getProgrammesForTab(String tab)
    {
        // Always returns a new list, which is empty if nothing matches; allProgrammes must already
        // be loaded.
        ListaProgrammiTV categoryProgrammesList = new ListaProgrammiTV();

        // a speciale tab! personalized list of favorite channels
        if (tab.equals(AppController.getInstance().getString(R.string.preferiti))) {
            // The favourites tab is recognised by comparing with the localised string resource, so
            // the tab name passed in must be that exact text.
            FavoriteChannels favChannels = FavoriteChannels.getInstance(AppController.getInstance());
            Iterator<ProgrammaTV> it = allProgrammes.iterator();
            while (it.hasNext()) {
                ProgrammaTV pr = it.next();
                if (favChannels.isFavorite(pr.getChannelId())) {
                    // This sets the position on the shared ProgrammaTV object, so the value also
                    // shows in lists returned earlier or later.
                    pr.setPosition(favoritesStore.getPosition(pr.getChannelId()));
                    categoryProgrammesList.add(pr);
                }
            }
            // list types 1 and 5 are sorted again by date and start time
            if (listType == 1 || listType == 5) {
                // Only for list types 1 and 5; the comparator compares the concatenated sort date
                // and start time strings lexicographically.
                Collections.sort(categoryProgrammesList, new Comparator<ProgrammaTV>() {
                    @Override
                    public int compare(ProgrammaTV o1, ProgrammaTV o2) {
                        return (o1.getSortDate() + o1.getStartTime()).
                                compareTo(o2.getSortDate() + o2.getStartTime());
                    }
                });
            }
        }
        else {
            // Any other tab keeps programmes whose channel category equals the tab name exactly
            // (case-sensitive); programmes of unknown channels are dropped.
            Iterator<ProgrammaTV> it = allProgrammes.iterator();
            while (it.hasNext()) {
                ProgrammaTV pr = it.next();
                Canale channel = channelStore.getChannel(pr.getChannelId());
                if (channel != null && channel.getCategory().equals(tab))
                    categoryProgrammesList.add(pr);
            }
        }
        return categoryProgrammesList;
    }


    private void showProgressDialog()
    {
        // Both helpers check the current state first, so repeated show or hide calls are harmless,
        // and a null dialog is ignored.
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }
    private void hideProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Parses the programmes received from the server
     * @param jsonArray json result
     */
    private void parseProgrammes(JSONArray jsonArray)
    {
        // Both shared lists are replaced before the loop, so even an array in which every record
        // is skipped leaves them empty rather than stale.
        allProgrammes = new ListaProgrammiTV();
        channelNames = new ArrayList<String>();
        long debut = System.nanoTime();

        int idCanale;
        JSONObject jsonObj;
        DateConverter dateConverter = new DateConverter();

        // cycle all programs
        for (int i = 0; i < jsonArray.length(); i++) {
            // get a record
            try {
                // A record is skipped when it isn't an object, lacks an integer idCanale, or names
                // a channel missing from ChannelCache.
                jsonObj = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
                continue;
            }
            if (jsonObj == null)
                continue;

            // read other fields
            try {
                idCanale = jsonObj.getInt("idCanale");
            } catch (JSONException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
                continue;
            }

            // lookup the channel in the channel store
            Canale chan = channelStore.getChannel(idCanale);
            // channel not valid: skip!
            if (chan == null)
                continue;
            // skip if it is favorite
            if (chan.isFavorite())
                continue;

            // Channels marked favourite on the Canale object are skipped just above; here the sky
            // and premium categories, matched case-insensitively, are dropped when their flags are
            // set, while prima and rsi are left to the server parameters.
            String chCategoria = chan.getCategory();
            if ((chCategoria.equalsIgnoreCase("sky") && excludeSky) ||
                    (chCategoria.equalsIgnoreCase("mediaset premium") && excludePremium))
                continue;

            String ora, data;
            String oraFine, dataFine;
            String nome;
            String descrizione;
            String genere;
            String macroGenere;
            String linkWeb;
            String linkImmagine;
            char semaforo;
            int idPuntate;
            int nPuntate;
            String linkMymovies;
            float rating;
            String season;
            String episode;
            int anno;
            String nazione;
            String regista;
            String cast;
            String linkTrailer;
            String locandina;
            float imdbRating;
            String imdbKey;


            // all these are needed
            try {
                // If any of these six fields is missing, the whole record is skipped.
                ora = jsonObj.getString("ora");
                oraFine = jsonObj.getString("oraFine");
                data = jsonObj.getString("data");
                dataFine = jsonObj.getString("dataFine");
                nome = jsonObj.getString("nome");
                descrizione = jsonObj.getString("descrizione");
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            // these may not be present
            try {
                genere = jsonObj.getString("genere");
            } catch (JSONException e) {
                genere = null;
                e.printStackTrace();
            }

            try {
                macroGenere = jsonObj.getString("macroGenere");
            } catch (JSONException e) {
                macroGenere = null;
                e.printStackTrace();
            }
            // these might not exist
            try {
                linkWeb = jsonObj.getString("linkWeb");
            } catch (JSONException e) {
                linkWeb = null;
                if (AppConfig.DEBUG) e.printStackTrace();
            }
            try {
                linkImmagine = jsonObj.getString("linkImmagine");
            } catch (JSONException e) {
                linkImmagine = null;
                if (AppConfig.DEBUG) e.printStackTrace();
            }


            // these can be omitted, but will never be null
            try {
                // Keeps only the first character of semaforo; an empty or missing value becomes a
                // space.
                if (!jsonObj.getString("semaforo").isEmpty()) {
                    semaforo = jsonObj.getString("semaforo").charAt(0);
                } else {
                    semaforo = ' ';
                }
            } catch (JSONException e) {
                semaforo = ' ';
                if (AppConfig.DEBUG) e.printStackTrace();
            }
            try {
                // Missing id_puntate silently becomes 0; the following optional numbers also fall
                // back to 0.
                idPuntate = jsonObj.getInt("id_puntate");
            } catch (JSONException e) {
                idPuntate = 0;
                // not necessary to LOG
            }
            try {
                nPuntate = jsonObj.getInt("nPuntate");
            } catch (JSONException e) {
                nPuntate = 0;
                if (AppConfig.DEBUG) e.printStackTrace();
            }
            try {
                linkMymovies = jsonObj.getString("linkMymovies");
            } catch (JSONException e) {
                linkMymovies = "";
                if (AppConfig.DEBUG) e.printStackTrace();
            }
            try {
                // rating arrives as a string; both a missing field and unparseable text such as
                // "n/a" give 0.
                String ratingStr = jsonObj.getString("rating");
                rating = Float.parseFloat(ratingStr);
            } catch (JSONException | NumberFormatException e) {
                rating = 0;
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            // these might return string-null
            try {
                // These fields may hold the literal text "null" in any letter case; that text and
                // a missing field both become a real null.
                season = jsonObj.getString("s");
                if (season.equalsIgnoreCase("null")) {
                    season = null;
                }
            } catch (JSONException e) {
                season = null;
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            try {
                episode = jsonObj.getString("e");
                if (episode.equalsIgnoreCase("null")) {
                    episode = null;
                }
            } catch (JSONException e) {
                episode = null;
                if (AppConfig.DEBUG) e.printStackTrace();
            }
            try {
                anno = jsonObj.getInt("anno");
            } catch (JSONException e) {
                anno = 0;
                if (AppConfig.DEBUG) e.printStackTrace();
            }
            try {
                nazione = jsonObj.getString("nazione");
                if (nazione.equalsIgnoreCase("null")) {
                    nazione = null;
                }
            } catch (JSONException e) {
                nazione = null;
                if (AppConfig.DEBUG) e.printStackTrace();
            }
            try {
                regista = jsonObj.getString("regista");
                if (regista.equalsIgnoreCase("null")) {
                    regista = null;
                }
            } catch (JSONException e) {
                regista = null;
                if (AppConfig.DEBUG) e.printStackTrace();
            }
            try {
                cast = jsonObj.getString("cast");
                if (cast.equalsIgnoreCase("null")) {
                    cast = null;
                }
            } catch (JSONException e) {
                cast = null;
                if (AppConfig.DEBUG) e.printStackTrace();
            }
            try {
                linkTrailer = jsonObj.getString("linktrailer");
                if (linkTrailer.equalsIgnoreCase("null")) {
                    linkTrailer = null;
                }
            } catch (JSONException e) {
                linkTrailer = null;
                if (AppConfig.DEBUG) e.printStackTrace();
            }
            try {
                locandina = jsonObj.getString("linkLocandina");
                if (locandina.equalsIgnoreCase("null")) {
                    locandina = null;
                }
            } catch (JSONException e) {
                locandina = null;
                if (AppConfig.DEBUG) e.printStackTrace();
            }
            // JSON may have string "null", we check for exception and for equal string null
            try {
                // -1 marks "no rating". The "null" check here is case-sensitive, but any other
                // non-numeric text also ends as -1 through NumberFormatException.
                imdbRating = -1;
                String imdbRatingStr = jsonObj.getString("imdbRating");
                if (!imdbRatingStr.equals("null")) {
                    imdbRating = Float.parseFloat(imdbRatingStr);
                }
            } catch (JSONException | NumberFormatException e) {
                imdbRating = -1;
                if (AppConfig.DEBUG) e.printStackTrace();
            }
            try {
                imdbKey = jsonObj.getString("imdbKey");
                if (imdbKey.equalsIgnoreCase("null"))
                    imdbKey = null;
            } catch (JSONException e) {
                imdbKey = null;
                if (AppConfig.DEBUG) e.printStackTrace();
            }

            // ready to store this program
            ProgrammaTV programma = new ProgrammaTV();

            // The record is built only after every field has a value or a fallback.
            programma.setChannelId(idCanale);
            programma.setTitle(nome);

            // inserting date-time requires further decontortions
            dateConverter.setDateTime(data, ora);
            // One DateConverter is reused for both ends, so each getDate/getTime pair must be read
            // right after its own setDateTime call.
            String datatmp = dateConverter.getDate();
            String oratmp = dateConverter.getTime();
            programma.setStartDate(datatmp);
            programma.setStartTime(oratmp);

            dateConverter.setDateTime(dataFine, oraFine);
            datatmp = dateConverter.getDate();
            oratmp = dateConverter.getTime();
            programma.setEndDate(datatmp);
            programma.setEndTime(oratmp);

            programma.setDescription(descrizione);
            programma.setGenre(genere);
            programma.setSubGenre(macroGenere);
            programma.setWebLink(linkWeb);
            programma.setLinkImmagine(linkImmagine);
            programma.setColore(semaforo);
            programma.setEpisodesId(idPuntate);
            programma.setEpisodeCount(nPuntate);
            programma.setLinkMymovies(linkMymovies);
            programma.setRating(rating);
            programma.setStagione(season);
            programma.setEpisodio(episode);
            programma.setAnno(anno);
            programma.setNazione(nazione);
            programma.setRegista(regista);
            programma.setCast(cast);
            programma.setLinkTrailer(linkTrailer);
            programma.setLinkLocandina(locandina);
            programma.setImdbRating(imdbRating);
            programma.setImdbKey(imdbKey);

            // list of programs, all channels
            allProgrammes.add(programma);
            // Collects each distinct channel category once, in first-seen order.
            if (!channelNames.contains(chCategoria))
                channelNames.add(chCategoria);
        }

        // Measures parse time in milliseconds: nanoseconds divided by 1,000,000. It is logged only
        // in debug builds.
        long fine = System.nanoTime();
        if (AppConfig.DEBUG)
            Log.d("ProgrammiRestBiz", Long.toString((fine - debut) / 1000000L) + " ms");
    }

    /**
     * requests the data from server
     * @param url server url query
     */
    private void requestProgrammes(String url)
    {
        // The dialog is shown before queuing; both callbacks hide it, parse or record the error,
        // and then notify the listener.
        showProgressDialog();
        Request<String> strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                // Clearing the error first means a success after an earlier failure reports no
                // error.
                error = null;
                hideProgressDialog();
                JSONArray jsonItems = null;

                // decrypt the string
                String decrypted = ContentDecoder.decryptAndUnzip(response);
                // decryptAndUnzip may return null, which is recorded below as an error, and no
                // parsing is done.
                if (AppConfig.DEBUG)
                    Log.d(logTag, String.valueOf(decrypted));

                // try parsing the string to a JSON array
                try
                {
                    if (decrypted != null)
                        jsonItems = new JSONArray(decrypted);
                    else
                        error = new VolleyError("Errore dati ricevuti null");
                } catch (JSONException e) {
                    // on json error, remove the cached entry
                    CacheManager.getInstance(AppController.getInstance()).
                            getRequestQueue().getCache().remove(url);
                    // The cached response under this URL is removed, so a later identical request
                    // goes to the network instead of returning the same undecodable body. Without
                    // a parsed array, allProgrammes keeps its previous contents.
                    error = new VolleyError("Errore decodifica json");
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                // parse json
                if (jsonItems != null)
                    parseProgrammes(jsonItems);

                // notify activity that loading is complete
                if (listener != null)
                    listener.onLoaded();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                // Network and HTTP failures are stored for getError and logged through AppUtils.
                // The listener is still told that loading is complete.
                error = err;

                if (AppConfig.DEBUG)
                    VolleyLog.e(logTag, "Error: " + err.getMessage());
                hideProgressDialog();
                AppUtils.logVolleyError(appContext, err);
                // notify activity that loading is complete
                if (listener != null)
                    listener.onLoaded();
            }
        });

        // Volley DefaultRetryPolicy with a 5000 ms timeout, 3 retries and a multiplier of 1, so up
        // to four attempts, each waiting 5000 ms.
        strReq.setRetryPolicy(new DefaultRetryPolicy( 5000, 3, 1f));

        // Adding request to request queue
        CacheManager.getInstance(AppController.getInstance()).addToRequestQueue(strReq, requestTag);
    }


    /**
     * Requests a single programme by its id
     */
    public void loadProgrammeById(int idPrg)
    {
        // generate the request string
        String url = AppConfig.getProgrammeByIdUrl();
        // The id, "z" and "nazione" parameters are fixed. The reg parameter comes from
        // NotificationPrefs at call time.
        url += "?id=" + idPrg + "&z=si&nazione=se";
        url += "&reg=" + NotificationPrefs.getRegistrationId();

        requestProgrammes(url);
    }


    /**
     * Request the data from server
     * @param data date of the programmes
     * @param tipolista list type (1 to 5)
     * @param categoria name of the category (tab)
     */
    public void loadProgrammes(String data, int tipolista, String categoria)
    {
        // generate the request string
        String url = "";
        // Stored before the URL is built, so even types that send no request change how
        // getProgrammesForTab sorts the favourites tab.
        listType = tipolista;

        // compute how to get the data
        if (categoria.equals(appContext.getString(R.string.preferiti)))
            categoria = favoritesStore != null ? favoritesStore.getCommonCategory(channelStore) : "";
        // The favourites tab has no server category of its own, so it is replaced by the category
        // its channels share, or by an empty string if the favourites store is null.
        try {
            // URL-encodes the tab, so a space becomes "+" (for example "Sky Cinema" becomes
            // "Sky+Cinema").
            categoria = URLEncoder.encode(categoria, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        switch (listType) {
            case 1:
                url = AppConfig.getProgrammesUrl() + "?data=" + data + "&z=si&tab=" + categoria;
                break;
            // Types 2 and 3, and any type outside 1 to 5, leave the URL empty, so no request is
            // sent and the listener is never called.
            case 2:
            case 3:
                break;
            case 4:
                url = AppConfig.getAllTabsProgrammesUrl();
                url += "?data=" + data + "&z=si";
                break;
            case 5:
                url = AppConfig.getAlternateTabProgrammesUrl() + "?data=" + data + "&z=si&tab=" + categoria;
                break;
        }

        // Example: type 1 with sky excluded gives
        // "...?data=<date>&z=si&tab=<tab>&sky=no&nazione=se&reg=<id>", with the flag parameters
        // always added before nazione and reg.
        if (!url.isEmpty())
        {
            if (excludePremium)
                url += "&premium=no";
            if (excludeSky)
                url += "&sky=no";
            if (excludePrima)
                url += "&prima=no";
            if (excludeRsi)
                url += "&rsi=no";

            url += "&nazione=se";

            // add region to url
            url += "&reg=" + NotificationPrefs.getRegistrationId();

            requestProgrammes(url);
        }
    }


    /**
     * Hides the progress dialog
     */
    public void stopLoading()
    {
        // Only closes the dialog; a queued request goes on and still calls the listener.
        hideProgressDialog();
    }


    public VolleyError getError()
    {
        // Read it after onLoaded: null means the last response parsed without error, and before
        // any response it is null too.
        return error;
    }

    /**
     * connect the activity to get notified upon load completion
     * @param load listener
     */
    public void setLoadListener(ProgrammeLoadListener load)
    {
        // Replaces any earlier listener; passing null stops notifications without cancelling the
        // request.
        this.listener = load;
    }
}
