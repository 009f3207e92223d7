package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.se.R;

import config.AppConfig;
import app.date.DateConverter;
import app.guide.ui.CacheManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramLoader {
    private VolleyError error;
    private OnDataListener listener;
    private String tag = ProgramLoader.class.getSimpleName(); // tag for logger
    private String requestTag = "inonda_string_req";
    private static Context context; // context from the launching activity
    private static ChannelCache channelStore; // the channel data store
    private static FavoriteChannels favoritesStore; // the favorites channel
    // data store
    // params used to exclude channels by category
    private boolean excludeMediasetPremium;
    private boolean excludeSky;
    private boolean excludePrima;
    private boolean excludeRsi;
    // the list of events schedules
    private static ListaProgrammiTV programs;
    // the list of channel category names
    private static ArrayList<String> channelNames;
    private ProgressDialog progressDialog;

    /**
     * Callback interface called to notify data readiness.
     **/
    public interface OnDataListener {
        /**
         * Notify data readiness
         **/
        void onDataReady();
    }

    /**
     * Constructor. Setup the context and loads the stores, sets the category
     * exception flags so as to exclude specified channels.
     */
    public ProgramLoader(Context _context, boolean mediasetPremium,
                         boolean sky, boolean prima, boolean rsi) {
        // The context, the stores, the event list and the channel names are static, so each new
        // loader replaces them for every other instance and for filterPrograms.
        context = _context;
        channelStore = ChannelCache.getInstance(_context);
        favoritesStore = FavoriteChannels.getInstance(_context);
        excludeMediasetPremium = mediasetPremium;
        excludeSky = sky;
        excludePrima = prima;
        excludeRsi = rsi;
    }

    /**
     * Filter the event list by channel category. If the category specified
     * equals the <b>preferiti</b> category, returns the list of the favorite
     * events, sorted. Returns an empty list if no event matches the category.
     *
     * @param category the category used to filter events
     * @return an event list filtered by category.
     */
    public static ListaProgrammiTV filterPrograms(String category) {
        ListaProgrammiTV result = new ListaProgrammiTV();
        for (ProgrammaTV prog : programs) {
            Canale channel = channelStore.getChannel(prog.getChannelId());
            // The favorites test ignores case, but other categories need an exact, case-sensitive
            // match.
            if (category.equalsIgnoreCase(context.getString(R.string.preferiti))) {
                if (favoritesStore.isFavorite(prog.getChannelId())) {
                    prog.setPosition(favoritesStore.getPosition(prog.getChannelId()));
                    result.add(prog);
                }
            } else if (channel != null && channel.getCategory().equals(category)) {
                result.add(prog);
            }
        }
        // Only the favorites list is re-sorted. Other categories keep the order the service
        // returned. Collections.sort is stable, so favorites with equal keys keep that order too.
        if (category.equalsIgnoreCase(context.getString(R.string.preferiti))) {
            Collections.sort(result, new Comparator<ProgrammaTV>() {
                @Override
                public int compare(ProgrammaTV program, ProgrammaTV program2) {
                    return program.getPosition().compareTo(program2.getPosition());
                }
            });
        }
        return result;
    }

    /**
     * Method used to stop the progress dialog. Called when the request is
     * managed, or by the cancelLoading() method if directed by a launching
     * activity.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Method used to parse the events output by the rest service and fill the
     * event list and the list of channel category names.
     *
     * @param eventi the events returned by the rest service
     */
    private void parsePrograms(JSONArray eventi) {
        JSONObject jsonEvento;
        Canale channel;

        final long fst = System.nanoTime();
        // Decodifica data e setup varibaili per estrazione eventi
        DateConverter conv = new DateConverter();
        // Both lists are rebuilt on every successful parse rather than appended to. A failed
        // request leaves the previous lists in place, because this method is not called.
        programs = new ListaProgrammiTV();
        channelNames = new ArrayList<String>();
        // If some channels are saved as favorites, add the section
        // at the head of the channel names list
        if (!favoritesStore.isEmpty())
            channelNames.add(context.getString(R.string.preferiti));
        // read events from the rest service output and store them in
        // the event list
        // @ Thrown exceptions: on logged mode, print the exception stack trace
        for (int i = 0; i < eventi.length(); i++) {
            try {
                jsonEvento = eventi.getJSONObject(i);
            } catch (JSONException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
                jsonEvento = null;
                continue;
            }
            if (jsonEvento != null) {
                // From here to the description, a missing required field skips only this event.
                // The fields after it fall back to null, 0, ' ' or -1 instead.
                int idCanale = 0;
                try {
                    idCanale = jsonEvento.getInt("idCanale");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                    continue;
                }
                channel = channelStore.getChannel(idCanale);
                // Events whose channel is not in the channel store are dropped, so only known
                // channels can reach channelNames.
                if (channel == null || channel.isFavorite()) // invalid channel or
                    // non-matching region
                    continue;
                String category = channel.getCategory();
                // exclude channels which belongs to excluded categories
                if (category.equalsIgnoreCase("sky") && excludeSky)
                    continue;
                if (category.equalsIgnoreCase("mediaset premium")
                        && excludeMediasetPremium)
                    continue;

                String ora = null;
                String oraFine = null;
                String data = null;
                String dataFine = null;
                String titolo = null;
                String trama = null;
                char semaforo = ' ';
                int idPuntata = 0;
                int numeroPuntate = 0;
                String tipoGenere = null;
                String genere,
                        linkWeb,
                        linkImmagine,
                        linkMymovies;
                float rating = 0f;
                int anno;
                String nazione,
                        regista,
                        cast,
                        linktrailer;
                String linkLocandina;
                String imdbKey;
                float imdbRating;
                try {
                    ora = jsonEvento.getString("ora");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                    continue;
                }
                try {
                    oraFine = jsonEvento.getString("oraFine");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                    continue;
                }
                try {
                    data = jsonEvento.getString("data");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                    continue;
                }
                try {
                    dataFine = jsonEvento.getString("dataFine");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                    continue;
                }
                try {
                    titolo = jsonEvento.getString("nome");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                    continue;
                }
                try {
                    trama = jsonEvento.getString("descrizione");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                    continue;
                }
                try {
                    tipoGenere = jsonEvento.getString("genere");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                    tipoGenere = null;
                }
                try {
                    genere = jsonEvento.getString("macroGenere");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                    genere = null;
                }
                try {
                    linkWeb = jsonEvento.getString("linkWeb");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                    linkWeb = null;
                }
                try {
                    linkImmagine = jsonEvento.getString("linkImmagine");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                    linkImmagine = null;
                }
                try {
                    // getString is called three times on purpose. The first character is kept, and
                    // an empty value leaves the default ' '.
                    if (jsonEvento.getString("semaforo") != null && !jsonEvento.getString("semaforo").isEmpty())
                        semaforo = jsonEvento.getString("semaforo").charAt(0);
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                }
                try {
                    // Unlike the other optional fields, a missing episode id falls back to 0
                    // without logging.
                    idPuntata = jsonEvento.getInt("id_puntate");
                } catch (JSONException e) {
                    idPuntata = 0;
                }
                try {
                    numeroPuntate = jsonEvento.getInt("nPuntate");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                    numeroPuntate = 0;
                }
                // new properties
                try {
                    linkMymovies = jsonEvento.getString("linkMymovies");
                } catch (JSONException e) {
                    linkMymovies = "";
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                }
                try {
                    rating = Float.parseFloat(jsonEvento.getString("rating"));
                } catch (JSONException | NumberFormatException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                    rating = 0f;
                }
                String sString = null;
                try {
                    sString = jsonEvento.getString("s");
                    // JSON null comes back from getString as the text "null". It is mapped to a
                    // Java null so later checks can test for null. The same is done for the fields
                    // below.
                    if (sString.equalsIgnoreCase("null"))
                        sString = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                }
                String eString = null;
                try {
                    eString = jsonEvento.getString("e");
                    if (eString.equalsIgnoreCase("null"))
                        eString = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                }
                try {
                    anno = jsonEvento.getInt("anno");
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                    anno = 0;
                }
                try {
                    nazione = jsonEvento.getString("nazione");
                    if (nazione.equalsIgnoreCase("null"))
                        nazione = null;
                } catch (JSONException e) {
                    nazione = null;
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                }
                try {
                    regista = jsonEvento.getString("regista");
                    if (regista.equalsIgnoreCase("null"))
                        regista = null;
                } catch (JSONException e) {
                    regista = null;
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                }
                try {
                    cast = jsonEvento.getString("cast");
                    if (cast.equalsIgnoreCase("null"))
                        cast = null;
                } catch (JSONException e) {
                    cast = null;
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                }
                try {
                    linktrailer = jsonEvento.getString("linktrailer");
                    if (linktrailer.equalsIgnoreCase("null"))
                        linktrailer = null;
                } catch (JSONException e) {
                    linktrailer = null;
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                }
                try {
                    linkLocandina = jsonEvento.getString("linkLocandina");
                    if (linkLocandina.equalsIgnoreCase("null"))
                        linkLocandina = null;
                } catch (JSONException e) {
                    linkLocandina = null;
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                }
                // -1 marks an IMDb rating that is missing or "null". This keeps it distinct from a
                // real score of 0.
                imdbRating = -1;
                try {
                    if (!jsonEvento.getString("imdbRating").equals("null"))
                        imdbRating = Float.parseFloat(jsonEvento.getString("imdbRating"));
                } catch (JSONException | NumberFormatException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                }
                imdbKey = null;
                try {
                    imdbKey = jsonEvento.getString("imdbKey");
                    if (imdbKey.equalsIgnoreCase("null"))
                        imdbKey = null;
                } catch (JSONException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                }
                // se sono qui ho decodificato con successo tutte le
                // variabili.
                // Quindi posso aggiungere l'evento alla lista, dopo aver
                // convertito le date in stringa
                ProgrammaTV e = new ProgrammaTV();
                e.setChannelId(idCanale);
                e.setTitle(titolo);
                // uso il convertitore per convertire in stringa le
                // date start
                conv.setDateTime(data, ora);
                String dataS = conv.getDate();
                String oraS = conv.getTime();
                e.setStartDate(dataS);
                e.setStartTime(oraS);
                // e ora pure le date stop
                conv.setDateTime(dataFine, oraFine);
                dataFine = conv.getDate();
                oraFine = conv.getTime();
                e.setEndDate(dataFine);
                e.setEndTime(oraFine);
                e.setDescription(trama);
                e.setGenre(tipoGenere);
                e.setSubGenre(genere);
                e.setWebLink(linkWeb);
                e.setLinkImmagine(linkImmagine);
                e.setColore(semaforo);
                e.setEpisodesId(idPuntata);
                e.setEpisodeCount(numeroPuntate);
                e.setLinkMymovies(linkMymovies);
                e.setRating(rating);
                e.setStagione(sString);
                e.setEpisodio(eString);
                e.setAnno(anno);
                e.setNazione(nazione);
                e.setRegista(regista);
                e.setCast(cast);
                e.setLinkTrailer(linktrailer);
                e.setLinkLocandina(linkLocandina);
                e.setImdbRating(imdbRating);
                e.setImdbKey(imdbKey);
                programs.add(e);
                // contains is a linear scan, so each event costs one pass over the categories
                // already seen.
                if (!channelNames.contains(category))
                    channelNames.add(category);
            }
        }
        // logging only on debug mode
        if (AppConfig.DEBUG) {
            // Nanoseconds are converted to whole milliseconds, e.g. 25,400,000 ns logs "25 ms".
            long diff = System.nanoTime() - fst;
            Log.d("PInOndaRestBiz", Long.toString(diff / 1000000) + " ms");
        }
    }

    /**
     * Method used to load the event schedules by sending a request to the rest
     * service with volley. The response is decoded and parsed asynchronously,
     * then the listener is notified.
     *
     * @param dataString    Date of schedules
     * @param oraString     Time of schedules
     * @param aseguire      whether to request the following events instead of the current ones
     * @param categoryShown the category currently shown
     */
    private void requestPrograms(String dataString, String oraString, boolean aseguire, String categoryShown) {
        showProgressDialog();
        // setup the query parameters
        if (categoryShown.equals(context.getString(R.string.preferiti))) {
            // The favorites tab is not a server category, so the favorites' common category is
            // sent instead. An empty tab is sent if the store is missing.
            categoryShown = (favoritesStore != null) ? favoritesStore.getCommonCategory(channelStore) : "";
        }
        String url;
        if (aseguire) {
            url = AppConfig.getAseguireUrl() + "?data=" + dataString
                    + "&ora=" + oraString + "&z=si";
            // requestTag is stored before the request is queued, and a later request on this loader
            // overwrites it.
            requestTag = "aseguire_string_req";
        } else {
            url = AppConfig.getInondaUrl() + "?data=" + dataString
                    + "&ora=" + oraString + "&z=si";
            requestTag = "inonda_string_req";
        }
        if (excludeMediasetPremium)
            url += "&premium=no";
        if (excludeSky)
            url += "&sky=no";
        if (excludePrima)
            url += "&prima=no";
        if (excludeRsi)
            url += "&rsi=no";
        url += "&nazione=se";
        url += "&reg=" + NotificationPrefs.getRegistrationId();
        try {
            url += "&tab=" + URLEncoder.encode(categoryShown, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // create a string GET request to the service using volley
        final String requestUrl = url;
        StringRequest strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    // on response
                    // @ Thrown exception: on logged mode, print the exception
                    // stack trace
                    @Override
                    public void onResponse(String response) {
                        // The error is cleared first, so getError reflects only this response.
                        error = null;
                        // decrypt and unzip
                        String json = ContentDecoder.decryptAndUnzip(response);
                        if (AppConfig.DEBUG)
                            Log.d(tag, String.valueOf(json));
                        JSONArray eventi = null;
                        try {
                            if (json != null)
                                eventi = new JSONArray(json);
                            else
                                error = new VolleyError("Errore dati ricevuti null");
                        } catch (JSONException e) {
                            // The cached entry of this URL is removed so that an undecodable
                            // payload is not served again from the cache.
                            Cache cache = CacheManager.getInstance(AppController.getInstance()).getRequestQueue().getCache();
                            cache.remove(requestUrl);
                            error = new VolleyError("Errore decodifica json");
                            if (AppConfig.DEBUG)
                                e.printStackTrace();
                        }
                        if (eventi != null)
                            parsePrograms(eventi);
                        // The listener is notified on failure too, so it must check getError
                        // before using the lists.
                        if (listener != null)
                            listener.onDataReady();
                        dismissProgressDialog();
                    }

                }, new Response.ErrorListener() {
                // on error
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    error = volleyError;
                    if (AppConfig.DEBUG)
                        VolleyLog.d(tag, "Error: " + volleyError.getMessage());
                    AppUtils.logVolleyError(context, volleyError);
                    // notify the caller
                    if (listener != null)
                        listener.onDataReady();
                    // end loading
                    dismissProgressDialog();
                }
            });
        // The timeout starts at 5 s and allows 3 retries. With multiplier 1 each retry doubles the
        // timeout (5, 10, 20, 40 s), up to four attempts.
        strReq.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1));
        // add the request on request queue singleton
        CacheManager.getInstance(AppController.getInstance()).addToRequestQueue(strReq, requestTag);
    }

    private void showProgressDialog() {
        // Nothing is shown when no dialog was built, which happens when the context is null.
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Method called by the launching activity to load the schedule
     *
     * @param dataString
     * @param oraString
     * @param categoryShown
     */
    public void loadSchedule(String dataString, String oraString, String categoryShown) {
        // show a progress dialog using the context passed as parameter
        if (context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.caricamento));
            progressDialog.setCancelable(true);
        }
        // use volley to load data asynchronously
        requestPrograms(dataString, oraString, true, categoryShown);
    }

    public void loadScheduleDefault(String dataString, String oraString, String categoryShown) {
        // show a progress dialog using the context passed as parameter
        if (context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.caricamento));
            progressDialog.setCancelable(true);
        }
        // use volley to load data asynchronously
        requestPrograms(dataString, oraString, false, categoryShown);
    }

    /**
     * Method called by launching activity the cancel loading when necessary
     */
    public void cancelLoading() {
        // Only the dialog is closed. The queued request still runs and still notifies the
        // listener.
        dismissProgressDialog();
    }

    /**
     * Provide the volley request status to the launching activity
     */
    public VolleyError getError() {
        return error;
    }

    public void setListener(OnDataListener _listener) {
        listener = _listener;
    }
}
