/*
 * Lists programmes across days and inserts a separator row before each new start date. The
 * constructor flattens the programme list into Row objects. Separator rows carry a formatted date
 * label and no programme, while programme rows carry the programme and its index in the input
 * list. getItemViewType tells the two kinds apart, and getView inflates the matching layout.
 * Programme rows show the channel as a logo or a colored name depending on a remote flag, the
 * start and end times, the title, the genre, an optional channel number, and a progress bar
 * computed by TimeUtils.getProgress.
 */
package app.guide.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.se.R;

import config.AppConfig;
import model.ProgressInfo;
import app.util.AppUtils;
import app.util.ChannelCache;
import app.util.ChannelLabels;
import app.util.ChannelLogoCache;
import app.util.RemoteConfigHelper;
import app.util.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ScheduleAdapter extends BaseAdapter {
    private Context context;
    /**
     * Flattened display list; its size is the adapter count, and list positions index it directly.
     */
    private ArrayList<Row> rows = new ArrayList<Row>();

    /**
     * Used on every programme row to turn the programme's channel id into a Canale.
     */
    private ChannelCache channelRepository;
    private ChannelLogoCache logoLoader;
    private int titleColor;

    private String tag = ProgramListAdapter.class.getSimpleName();

    public ScheduleAdapter(Context context, ListaProgrammiTV programmes) {
        this.context = context;
        channelRepository = ChannelCache.getInstance(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean modSerale = prefs.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);
        logoLoader = new ChannelLogoCache(context, modSerale);

        TypedValue typedValue = new TypedValue();
        this.context.getTheme().resolveAttribute(R.attr.titoloColore, typedValue, true);
        titleColor = typedValue.data;

        // index counts programmes only, so it stays the position in the input list even after
        // separators are inserted.
        int index = 0;
        // Starting from an empty string means the first programme always opens a separator, unless
        // its start date is itself empty.
        String precDate = "";
        // Each start date is compared with the previous programme's date only, so the input must
        // be grouped by date; dates A, A, B, A produce separators before the first A, before B and
        // before the last A.
        for (ProgrammaTV p: programmes)
        {
            // è un nuovo giorno
            if (!p.getStartDate().equals(precDate)) {
                String a = "";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // A start date that fails to parse leaves the label empty, but the separator
                    // row is still added.
                    a = TimeUtils.formatDate(sdf.parse(p.getStartDate()));
                } catch (ParseException ex) {

                }
                Row row = new Row();
                row.programme = null;
                row.label = a;
                // -1 marks a separator and is also reported as its item id.
                row.position = -1;
                rows.add(row);
            }

            Row row = new Row();
            row.programme = p;
            row.label = "";
            row.position = index;
            rows.add(row);

            precDate = p.getStartDate();
            index++;
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Separators report -1, while programme rows report their index in the input list, not
        // their row position; in rows [separator, p0, p1, separator, p2], row 4 has id 2.
        return rows.get(position).position;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 means separator and 0 means programme; both values must stay below getViewTypeCount().
        return rows.get(position).programme == null ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = new ListView(context);
        }

        // Both branches inflate a fresh layout, so nothing a previous bind set on a recycled view
        // survives.
        switch (type)
        {
            case 1:
                convertView = mInflater.inflate(R.layout.separatore_lista, null);
                TextView txtSep = convertView.findViewById(R.id.textSeparator);
                txtSep.setText(rows.get(position).label);
                break;

            default:
                convertView = mInflater.inflate(R.layout.in_onda_elemento_lista, null);
                bindProgramme(convertView, rows.get(position).programme);
        }


        return convertView;
    }

    private void bindProgramme(View convertView, ProgrammaTV programme) {
        // Canale
        ImageView iconaCanale = convertView.findViewById(R.id.iconaCanale);

        TextView nomeCanale = convertView.findViewById(R.id.nomeCanale);
        // c is null when the cache has no channel for this id; then the name text and content
        // description stay as inflated.
        Canale c = this.channelRepository.getChannel(programme.getChannelId());
        // The theme color is set first so that the channel's own color can override it below.
        nomeCanale.setTextColor(titleColor);

        if (c != null) {
            iconaCanale.setContentDescription(c.getName());
            nomeCanale.setText(c.getName());
            if (!c.getImage().isEmpty())
                nomeCanale.setTextColor(Color.parseColor("#" + c.getImage()));
        }

        // When the flag is set, the logo replaces the name; otherwise the name is shown and the
        // logo is hidden.
        if (RemoteConfigHelper.isLoggingAllowed()){
            logoLoader.showChannelIcon(iconaCanale, programme.getChannelId());
            iconaCanale.setVisibility(View.VISIBLE);
            nomeCanale.setVisibility(View.GONE);
        }
        else {
            iconaCanale.setVisibility(View.GONE);
            nomeCanale.setVisibility(View.VISIBLE);
        }


        // Orario
        TextView txtOra = convertView.findViewById(R.id.ora);
        txtOra.setText(AppUtils.formatTime(programme.getStartTime(),context));
        TextView txtOraFine = convertView.findViewById(R.id.oraFine);
        txtOraFine.setText(AppUtils.formatTime(programme.getEndTime(),context));

        // Titolo
        TextView txtTitolo = convertView.findViewById(R.id.titolo);
        txtTitolo.setText(programme.getTitle());

        // Genere
        TextView txtGenere = convertView.findViewById(R.id.genere);
        if (programme.getGenre().isEmpty())
            txtGenere.setVisibility(View.GONE);
        else {
            txtGenere.setText(programme.getGenre() + " " + programme.getSubGenre());
            txtGenere.setVisibility(View.VISIBLE);
        }

        // LCN
        TextView txtLcn = convertView.findViewById(R.id.lcn);
        if (!RemoteConfigHelper.isShowLcn())
            txtLcn.setVisibility(View.GONE);
        else
            txtLcn.setText(ChannelLabels.formatChannelNumber(c));


        updateProgress(convertView, programme);
    }

    /**
     * Parses start, end and the current time at minute resolution, as in the row highlighting.
     * TimeUtils.getProgress decides the bar's max and value, and a null result hides the bar.
     */
    private void updateProgress(View convertView, ProgrammaTV programme) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar cal = Calendar.getInstance();

        Date startDate;
        Date endDate;
        Date now;
        try {

            startDate = sdf.parse(programme.getStartDate() + " " + programme.getStartTime());
            endDate = sdf.parse(programme.getEndDate() + " " + programme.getEndTime());
            now = sdf.parse(sdf.format(cal.getTime()));

            ProgressInfo progress = TimeUtils.getProgress(startDate, endDate, now);

            ProgressBar p = convertView.findViewById(R.id.progressBar);

            if (progress != null)
            {
                // Zeroing max and progress first means the new values are applied from a known
                // state, whatever a previous bind left.
                p.setMax(0);
                p.setProgress(0);
                p.setMax(progress.getMax());
                p.setProgress(progress.getProgress());

                try {
                    // Percentage read by accessibility services: progress 30 of max 120 gives
                    // Math.round(25.0), shown as "25 %".
                    p.setContentDescription(Math.round((float) progress.getProgress() / (float) progress.getMax() * 100) + " %");
                } catch (Exception ex2){

                }

                p.setVisibility(View.VISIBLE);
            } else {
                p.setMax(0);
                p.setProgress(0);
                p.setVisibility(View.GONE);
            }


        } catch (ParseException e) {
            // If parsing fails, the progress bar stays as inflated; the message is logged only
            // when AppConfig.DEBUG is set.
            if (AppConfig.DEBUG) Log.d(tag, e.getMessage());
        }

    }

    /**
     * A display row: a separator when programme is null (label set, position -1), otherwise a
     * programme row (empty label, position equal to its index in the input list).
     */
    private class Row {
        public ProgrammaTV programme;
        public String label;
        public int position;
    }



}
