/*
 * Feeds the timeline grid for one channel group and one day. The constructor reads the group's
 * channels into two parallel lists: one ChannelCell per row, with an empty programme row beside
 * it. It then hands itself to the EPG at once, so the channels show with empty rows, and asks the
 * backend for the day's timeline. When a response arrives, the text is decoded and parsed into
 * timeline entries, and setProgrammes fills each row in start order before asking the grid to
 * redraw. A failed request or a failed decode is only logged, and the rows stay empty.
 */
package epgdata;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaProgrammiTVTimeline;
import com.dalleren.guidatv.entities.ProgrammaTVTimeline;
import com.dalleren.guidatv.epg.EPG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import app.guide.ui.CacheManager;
import app.util.AppUtils;
import app.util.ChannelCache;
import app.util.ContentDecoder;
import app.util.NotificationPrefs;
import config.AppConfig;
import epgmodel.ChannelCell;
import epgmodel.ProgramCell;
import epgview.EpgAdapter;

/**
 * Timeline data of one channel group for one day: the group's channels from ChannelCache, their
 * programmes from the backend's timeline endpoint. Set on the view at once; the view is refreshed
 * when the programmes arrive.
 */
public class EpgDataAdapter implements EpgAdapter {

    private String tag = EpgDataAdapter.class.getSimpleName();

    private String timelineRequestTag = "timeline_string_req";

    private final Context context;
    private final EPG epg;
    private final ArrayList<ChannelCell> channels = new ArrayList<>();
    private final ArrayList<ArrayList<ProgramCell>> programs = new ArrayList<>();

    /**
     * @param day yyyy-MM-dd; empty for today
     */
    public EpgDataAdapter(Context context, EPG epg, String group, String day) {
        this.context = context;
        this.epg = epg;
        // Collects the group's channel numbers as a comma list in group order. For example,
        // channels 1, 2 and 5 give "1,2,5".
        StringBuilder ids = new StringBuilder();
        for (Canale canale : ChannelCache.getInstance(context).getChannelsByGroup(group)) {
            channels.add(new ChannelCell(canale.getNumber(), canale.getName()));
            // The channels and programs rows share an index, so both lists must grow together.
            programs.add(new ArrayList<ProgramCell>());
            if (ids.length() > 0)
                ids.append(',');
            ids.append(canale.getNumber());
        }
        epg.setAdapter(this);
        // A null or empty day means today, formatted in the device's time zone.
        if (day == null || day.isEmpty())
            day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // A group with no channels sends no request, and the grid stays empty.
        if (!channels.isEmpty())
            requestTimeline(ids.toString(), day);
    }

    private void requestTimeline(String channelIds, String day) {
        String url = AppConfig.getTimelineUrl();
        url += "?canali=" + channelIds;
        url += "&data=" + day;
        url += "&z=si";
        url += "&nazione=se";
        url += "&reg=" + NotificationPrefs.getRegistrationId();

        Request<String> request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String s = ContentDecoder.decryptAndUnzip(response);
                // If nothing is decoded, nothing is set, so the grid keeps its empty rows.
                if (s == null)
                    return;
                try {
                    setProgrammes(parse(new JSONArray(s)));
                } catch (JSONException e) {
                    CacheManager.getInstance(context).getRequestQueue().getCache().remove(timelineRequestTag);
                    VolleyLog.d(tag, "Errore decodifica json");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(tag, "Error: " + error.getMessage());
                AppUtils.logVolleyError(context, error);
            }
        });
        // The first attempt gets 5000 ms, and there are up to 3 retries. Volley grows each timeout
        // by itself times the multiplier 1, so the attempts wait 5, 10, 20 and 40 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
        CacheManager.getInstance(context).addToRequestQueue(request, timelineRequestTag);
    }

    /**
     * An entry missing idCanale, inizio, fine, nome or id_programmi is skipped.
     */
    private static ListaProgrammiTVTimeline parse(JSONArray arr) {
        ListaProgrammiTVTimeline list = new ListaProgrammiTVTimeline();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject obj = arr.getJSONObject(i);
                // getInt, getLong and getString throw on a missing key. That lands in the catch
                // and drops only this entry. tipo and genere are read with optString, so they
                // never fail an entry.
                list.add(new ProgrammaTVTimeline(obj.getInt("idCanale"), obj.getLong("inizio"),
                        obj.getLong("fine"), obj.getString("nome"), obj.getInt("id_programmi"),
                        obj.optString("tipo"), obj.optString("genere")));
            } catch (JSONException e) {
                VolleyLog.d("EpgDataAdapter", "skipped entry " + i);
            }
        }
        return list;
    }

    /**
     * Puts each programme in its channel's row, sorted by start, and redraws the grid at now.
     */
    void setProgrammes(ListaProgrammiTVTimeline list) {
        // Each entry goes to the first row with its channel number, and an entry whose channel
        // isn't in the group is dropped. Every entry scans the rows from the top.
        for (ProgrammaTVTimeline p : list) {
            for (int row = 0; row < channels.size(); row++) {
                if (channels.get(row).getChannelId() == p.getChannelNumber()) {
                    programs.get(row).add(new ProgramCell(p.getProgramId(), p.getTitle(),
                            p.getStartTime(), p.getEndTime()));
                    break;
                }
            }
        }
        for (ArrayList<ProgramCell> row : programs) {
            // The sort keeps the EpgAdapter rule that each row runs in start order. Long.compare
            // avoids the overflow that subtracting epoch values could cause. Collections.sort is
            // stable, so equal starts keep their arrival order.
            Collections.sort(row, new Comparator<ProgramCell>() {
                @Override
                public int compare(ProgramCell a, ProgramCell b) {
                    return Long.compare(a.getStartTime(), b.getStartTime());
                }
            });
        }
        epg.refresh(false);
    }

    @Override
    public int getChannelCount() {
        return channels.size();
    }

    @Override
    public ChannelCell getChannel(int row) {
        return channels.get(row);
    }

    @Override
    public int getProgramCount(int row) {
        return programs.get(row).size();
    }

    @Override
    public ProgramCell getProgram(int row, int column) {
        // Column indexes run from 0 to getProgramCount(row) - 1 in start order; any index outside
        // that range throws IndexOutOfBoundsException.
        return programs.get(row).get(column);
    }
}
