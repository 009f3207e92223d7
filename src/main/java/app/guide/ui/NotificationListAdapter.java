/*
 * Binds each scheduled program in a NotificationList to a row with the channel label or logo,
 * title, date, start and end times, channel number, genre and an airing progress bar. Channel
 * names and label colours come from the shared ChannelCache by channel id. Logos come from a
 * ChannelLogoCache built with the night-mode preference. Remote-config flags decide whether the
 * logo and the channel number are shown. The progress bar is recomputed from the current time on
 * every bind.
 */
package app.guide.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.util.ChannelCache;
import app.util.ChannelLabels;
import app.util.ChannelLogoCache;
import app.util.RemoteConfigHelper;
import app.util.TimeUtils;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.se.R;

import config.AppConfig;
import model.NotificationList;
import model.ProgressInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Adapter per lista dei programmi TV attuali nella notifica
 */
public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.NotificationViewHolder> {

    // provides a reference to the views for each data item, complex data items may need more than one view per item
    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        /**
         * Row views are looked up once per holder, so binding does no findViewById calls.
         */
        public ImageView logo;
        public TextView channelName;
        public TextView title;
        public TextView genre;
        public TextView date;
        public TextView startTime;
        public TextView endTime;
        public TextView lcn;
        public ProgressBar progressBar;

        public NotificationViewHolder(View view) {
            super(view);
            logo = view.findViewById(R.id.iconaCanale);
            channelName = view.findViewById(R.id.nomeCanale);
            title = view.findViewById(R.id.titolo);
            genre = view.findViewById(R.id.genere);
            date = view.findViewById(R.id.data);
            startTime = view.findViewById(R.id.ora);
            endTime = view.findViewById(R.id.oraFine);
            lcn = view.findViewById(R.id.lcn);
            progressBar = view.findViewById(R.id.progressBar);
        }
    }

    private NotificationList notifications;
    private ChannelLogoCache logoLoader;
    private ChannelCache channelStore;       // gestione canali

    private String tag = ProgramListAdapter.class.getSimpleName();


    /**
     * costruttore della classe
     */
    public NotificationListAdapter(NotificationList notifiche) {
        // The adapter keeps a reference to the caller's list and reads it by position; changes
        // made to that list elsewhere need a matching notify call.
        notifications = notifiche;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance());
        // Night mode is read once here; a later change of the preference does not reach this
        // adapter's logo cache.
        boolean nightMode = prefs.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);
        logoLoader = new ChannelLogoCache(AppController.getInstance(),nightMode);
        channelStore = ChannelCache.getInstance(AppController.getInstance());
    }

    /**
     * aggiornamento della progressBar
     */
    private void updateProgress(final NotificationViewHolder holder, int position) {
        // Start and end are parsed from the date and time joined by a space, at minute precision.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar c = Calendar.getInstance();

        try {
            // Both parse calls run before any bar update, so a bad date leaves the bar as it was.
            Date d1 = formatter.parse(notifications.get(position).getStartDate() + " " + notifications.get(position).getStartTime());
            Date d2 = formatter.parse(notifications.get(position).getEndDate() + " " + notifications.get(position).getEndTime());

            // momento attuale
            Date d3 = formatter.parse(formatter.format(c.getTime()));
            ProgressInfo pi = TimeUtils.getProgress(d1, d2, d3);

            if (pi != null) {
                // The bar is zeroed before the new max and progress are applied.
                holder.progressBar.setMax(0);
                holder.progressBar.setProgress(0);

                holder.progressBar.setMax(pi.getMax());
                holder.progressBar.setProgress(pi.getProgress());
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setMax(0);
                holder.progressBar.setProgress(0);
                holder.progressBar.setVisibility(View.GONE);
            }
        }
        catch (ParseException e) {
            // On unparsable dates the bar keeps its current state, and the message is logged only
            // when AppConfig.DEBUG is set.
            if(AppConfig.DEBUG) Log.d(tag, e.getMessage());
        }
    }


    /**
     * aggiornamento contenuti elemento dell' i-esima posizione
     *
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(final NotificationViewHolder holder, final int position) {
        ProgrammaTV programma = notifications.get(position);

        // colore etichetta
        holder.channelName.setTextColor(Color.parseColor("#ff8b8680"));

        // ottengo riferimento all' i-esimo canale
        Canale ch = channelStore.getChannel(programma.getChannelId());
        if (ch != null) {
            holder.logo.setContentDescription(ch.getName());
            holder.channelName.setText(ch.getName());
            // aggiornamento colore etichetta
            if (!ch.getImage().isEmpty())
                holder.channelName.setTextColor(Color.parseColor("#" + ch.getImage()));
        }

        // se consentito, visualizzo le icone
        if (RemoteConfigHelper.isLoggingAllowed() == true) {
            // set logo
            logoLoader.showChannelIcon(holder.logo, programma.getChannelId());
            holder.logo.setVisibility(View.VISIBLE);
            holder.channelName.setVisibility(View.GONE);
        } else {
            holder.logo.setVisibility(View.GONE);
            holder.channelName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);       // 15 sp
            holder.channelName.setVisibility(View.VISIBLE);

        }

        holder.title.setText(programma.getTitle());

        // assegnazione data
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
        // If the start date cannot be parsed, the row shows an empty date.
        String dateString = "";
        try {
            Date date = formatter1.parse(programma.getStartDate());
            dateString = TimeUtils.formatDate(date);
        } catch (ParseException e) {

        }
        holder.date.setText(dateString);

        // compilo startTime con l'attributo ora del programma i-esimo

        String timeString = AppUtils.formatTime(programma.getStartTime(), AppController.getInstance());
        holder.startTime.setText(timeString);

        // compilo  endTime con l'attributo oraFine del programma i-esimo
        timeString = AppUtils.formatTime(programma.getEndTime(), AppController.getInstance());
        holder.endTime.setText(timeString);

        if (RemoteConfigHelper.isShowLcn() == false) holder.lcn.setVisibility(View.GONE);
        else {
            // The channel is looked up again by the same id to build the channel-number label.
            Canale channel = channelStore.getChannel(programma.getChannelId());
            String lcn = ChannelLabels.formatChannelNumber(channel);
            holder.lcn.setText(lcn);
        }

        // genere
        if (programma.getGenre().isEmpty()) holder.genre.setVisibility(View.GONE);
        else {
            holder.genre.setText(programma.getGenre() + " " + programma.getSubGenre());
            holder.genre.setVisibility(View.VISIBLE);
        }

        // aggiorno valore progressbar
        updateProgress(holder, position);
    }





    // Create new views (invoked by the layout manager)
    @Override
    public NotificationListAdapter.NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = (View) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gestione_notifiche_elemento_lista, parent, false);
        NotificationViewHolder vh = new NotificationViewHolder(v);
        return vh;
    }




    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Item count is read live from the shared list on each call.
        return notifications.size();

    }
}
