/*
 * Fills list rows with one TV program each: channel, start and end times, title, genre, channel
 * number, and a progress bar showing how far the program has run. Each row looks up its channel in
 * ChannelCache by the program's channel id. The channel supplies the name and, when its image
 * field is non-empty, a hex colour for the name text. Remote config flags choose whether a row
 * shows a logo or a name, and whether the channel number appears. The night-mode preference and
 * the theme's title colour are read once in the constructor.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.se.R;

import app.util.ChannelCache;
import app.util.ChannelLabels;
import app.util.ChannelLogoCache;
import app.util.AppUtils;
import app.util.RemoteConfigHelper;
import app.util.TimeUtils;

import config.AppConfig;
import model.ProgressInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ProgramListAdapter extends BaseAdapter {
    private String logTag = ProgramListAdapter.class.getSimpleName();
    /**
     * Default colour for channel names, resolved from the titoloColore theme attribute.
     */
    private int titleColor;

    private ListaProgrammiTV programs;
    private Context context;
    private ChannelLogoCache logoLoader;
    private ChannelCache channelRepository;

    public ProgramListAdapter(Context context, ListaProgrammiTV programs) {
        this.programs = programs;
        this.context = context;
        this.channelRepository = ChannelCache.getInstance(context);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        final boolean nightModeOn = sharedPreferences.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);
        this.logoLoader = new ChannelLogoCache(this.context, nightModeOn);

        TypedValue typedValue2 = new TypedValue();
        this.context.getTheme().resolveAttribute(R.attr.titoloColore, typedValue2, true);
        titleColor = typedValue2.data;
    }

    /**
     * Builds start and end instants by joining each date and time string in yyyy-MM-dd HH:mm form.
     * The current time is formatted and parsed again in that same pattern, which drops seconds, so
     * all three values TimeUtils.getProgress compares are whole minutes.
     */
    private void updateProgressBar(View view, int position) {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar currentTime = Calendar.getInstance();

        try {
            ProgressInfo progressInfo = TimeUtils.getProgress(
                    dateTimeFormat.parse(this.programs.get(position).getStartDate()
                            + " " + this.programs.get(position).getStartTime()),
                    dateTimeFormat.parse(this.programs.get(position).getEndDate()
                            + " " + this.programs.get(position).getEndTime()),
                    dateTimeFormat.parse(dateTimeFormat.format(currentTime.getTime()))
            );

            ProgressBar progressBar = view.findViewById(R.id.progressBar);
            // When there is no progress info, the bar is hidden.
            if (progressInfo == null) {
                progressBar.setMax(0);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }
            else {
                // Reset to 0 before setting the new values
                progressBar.setMax(0);
                progressBar.setProgress(0);
                // Max is set before progress because ProgressBar clamps progress to the current
                // max.
                progressBar.setMax(progressInfo.getMax());
                progressBar.setProgress(progressInfo.getProgress());
                try {
                    // For accessibility, progress 45 of max 90 gives 45/90*100 = 50, read as "50
                    // %".
                    int progress = Math.round((float) progressInfo.getProgress() / progressInfo.getMax() * 100);
                    progressBar.setContentDescription(progress + " %");
                } catch (Exception e) {
                }
                progressBar.setVisibility(View.VISIBLE);
            }
        } catch (ParseException e) {
            if(AppConfig.DEBUG)
                Log.d(this.logTag, e.getMessage());
        }
    }


    @Override
    public int getCount() {
        return programs.size();
    }

    @Override
    public Object getItem(int i) {
        return programs.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are the program ids, not positions.
        return programs.get(i).getIdProgramma();
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // With no context, no row can be inflated.
        if (this.context == null)
            return null;

        // Recycled rows arrive with the previous program's state, which is why the steps below
        // reset visibility and colour on every call.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.in_onda_elemento_lista, null);
        }

        ImageView channelIcon = view.findViewById(R.id.iconaCanale);
        channelIcon.setVisibility(View.GONE);

        TextView channelName = view.findViewById(R.id.nomeCanale);
        Canale canale = channelRepository.getChannel(programs.get(position).getChannelId());
        // Resetting to the theme colour first keeps a recycled row from keeping the previous
        // channel's colour.
        channelName.setTextColor(titleColor);
        if (canale != null) {
            channelIcon.setContentDescription(canale.getName());
            channelName.setText(canale.getName());
            // The image field is read as hex digits without '#': for example "FF0000" becomes
            // "#FF0000", which is red. Color.parseColor throws for text it cannot parse.
            if (!canale.getImage().isEmpty())
                channelName.setTextColor(Color.parseColor("#" + canale.getImage()));
        }

        // When this remote flag is on, the logo replaces the channel name. Otherwise only the name
        // is shown.
        if (RemoteConfigHelper.isLoggingAllowed()) {
            logoLoader.showChannelIcon(channelIcon, programs.get(position).getChannelId());
            channelIcon.setVisibility(View.VISIBLE);
            channelName.setVisibility(View.GONE);
        } else {
            channelIcon.setVisibility(View.GONE);
            channelName.setVisibility(View.VISIBLE);
        }

        TextView timeTextView = view.findViewById(R.id.ora);
        timeTextView.setText(AppUtils.formatTime(programs.get(position).getStartTime(), this.context));

        TextView endTimeTextView = view.findViewById(R.id.oraFine);
        endTimeTextView.setText(AppUtils.formatTime(programs.get(position).getEndTime(), this.context));

        TextView titleTextView = view.findViewById(R.id.titolo);
        titleTextView.setText(this.programs.get(position).getTitle());

        TextView genreTextView = view.findViewById(R.id.genere);
        if (this.programs.get(position).getGenre().isEmpty())
            genreTextView.setVisibility(View.GONE);
        else {
            // Genre and subgenre are joined by one space, so an empty subgenre leaves a trailing
            // space.
            genreTextView.setText(this.programs.get(position).getGenre()
                    + " " + this.programs.get(position).getSubGenre());
            genreTextView.setVisibility(View.VISIBLE);
        }

        TextView lcnTextView = view.findViewById(R.id.lcn);
        // The channel number is shown only when the remote flag asks for it.
        if (!RemoteConfigHelper.isShowLcn())
            lcnTextView.setVisibility(View.GONE);
        else {
            String channelNumberText = ChannelLabels.formatChannelNumber(canale);
            lcnTextView.setText(channelNumberText);
        }

        // The progress bar is refreshed last, so every row recomputes it against the current time.
        updateProgressBar(view, position);
        return view;
    }
}
