/*
 * Lists one schedule of programmes, one row per programme, showing the start time, the title and
 * an optional genre line. Each row is compared with the current minute. A programme that is on air
 * gets a fixed background color, white text and raised elevation. Item ids are the programme ids
 * returned by getIdProgramma.
 */
package app.guide.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.se.R;

import app.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ProgrammeListAdapter extends BaseAdapter {
    private Context context;
    private ListaProgrammiTV programmes;

    private String tag = ProgrammeListAdapter.class.getSimpleName();

    public ProgrammeListAdapter(Context context, ListaProgrammiTV programmes) {
        this.context = context;
        this.programmes = programmes;
    }

    @Override
    public int getCount() {
        return programmes.size();
    }

    @Override
    public Object getItem(int position) {
        return programmes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return programmes.get(position).getIdProgramma();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        convertView = new ListView(context);
        // Each row is inflated anew instead of reusing convertView, so highlight colors applied to
        // one row never leak into another.
        convertView = mInflater.inflate(R.layout.programma_elemento_lista, null);

        TextView txtOra = convertView.findViewById(R.id.ora);
        txtOra.setText(AppUtils.formatTime(programmes.get(position).getStartTime(),context));

        TextView txtTitolo = convertView.findViewById(R.id.titolo);
        txtTitolo.setText(programmes.get(position).getTitle());

        TextView txtGenere = convertView.findViewById(R.id.genere);
        // An empty genre hides the line; otherwise genre and subgenre are joined by a space, so
        // genre "Film" with subgenre "Drama" shows "Film Drama".
        if (programmes.get(position).getGenre().isEmpty())
            txtGenere.setVisibility(View.GONE);
        else {
            txtGenere.setText(programmes.get(position).getGenre() + " " + programmes.get(position).getSubGenre());
            txtGenere.setVisibility(View.VISIBLE);
        }

        highlightCurrent(convertView, position);


        return convertView;
    }

    /**
     * Start and end are parsed as yyyy-MM-dd HH:mm. The current time is formatted and parsed again
     * with the same pattern, which drops seconds, so all comparisons work at minute resolution.
     */
    private void highlightCurrent(View convertView, int position) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // A start or end that fails to parse leaves the row without a highlight and with its
        // inflated elevation.
        try {
            Date d1 = sdf.parse(programmes.get(position).getStartDate() + " " + programmes.get(position).getStartTime());
            Date d2 = sdf.parse(programmes.get(position).getEndDate() + " " + programmes.get(position).getEndTime());
            Date d3 = sdf.parse(sdf.format(cal.getTime()));

            RelativeLayout r = convertView.findViewById(R.id.layout);

            // The range includes both ends, so a 20:00–21:00 programme is highlighted at 20:00,
            // 20:30 and 21:00; at 21:00 the programme starting then is highlighted as well.
            if ((d3.after(d1) && d3.before(d2)) || d3.equals(d1) || d3.equals(d2)) {
                // highLight this

                r.setBackgroundColor(Color.parseColor("#33b5e5"));
                TextView t = convertView.findViewById(R.id.ora);
                t.setTextColor(Color.WHITE);
                t = convertView.findViewById(R.id.titolo);
                t.setTextColor(Color.WHITE);
                t = convertView.findViewById(R.id.genere);
                t.setTextColor(Color.WHITE);

                r.setElevation(5);

            } else {
                // Non-current rows only get their elevation reset; their background and text
                // colors stay as inflated.
                r.setElevation(0);

            }

        } catch (ParseException e) {

        }

    }


}
