/*
 * Feeds a grid of channels, inflating a new cell for each position that shows the channel name, an
 * optional channel number, and either a logo or an enlarged name in the channel's own color. The
 * constructor reads the night-mode preference to set up the logo loader and resolves the theme's
 * title color once, and every cell reuses both. The remote flags from RemoteConfigHelper are read
 * on every getView call, so cells built after a flag changes follow the new value. Item ids are
 * channel numbers, not positions.
 */
package app.guide.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaCanali;
import com.dalleren.guidatv.se.R;

import config.AppConfig;
import app.util.ChannelLabels;
import app.util.ChannelLogoCache;
import app.util.RemoteConfigHelper;

public class ChannelGridAdapter extends BaseAdapter {

    private Context context;

    /**
     * Backing list that every adapter method indexes by position, so its size is the cell count.
     */
    private ListaCanali channels;

    private ChannelLogoCache logoLoader;

    /**
     * Resolved once from the theme attribute titoloColore and applied to each name before any
     * per-channel color override.
     */
    private int titleColor;

    private String tag = ChannelGridAdapter.class.getSimpleName();

    public ChannelGridAdapter(Context context, ListaCanali channels) {
        this.context = context;
        this.channels = channels;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Night mode falls back to AppConfig.NIGHT_MODE_DEFAULT when the preference was never
        // stored, and the value is fixed for the loader's lifetime, so a changed preference needs
        // a new adapter.
        boolean modSerale = prefs.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);

        this.logoLoader = new ChannelLogoCache(context, modSerale);

        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, attribute references are followed, so typedValue.data holds the
        // final color value.
        this.context.getTheme().resolveAttribute(R.attr.titoloColore, typedValue, true);
        titleColor = typedValue.data;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The channel number serves as the stable id, so two channels with the same number report
        // the same id.
        return channels.get(position).getNumber();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View grid;

        grid = new View(context);
        // A fresh cell is inflated for every position instead of reusing convertView, so a hidden
        // image or an enlarged text size on one cell never carries over to another.
        grid = mInflater.inflate(R.layout.canale_grid_cella, null);

        TextView textView = grid.findViewById(R.id.grid_item_label);
        textView.setText(channels.get(position).getName());

        TextView textLCN = grid.findViewById(R.id.grid_item_lcn);
        if (!RemoteConfigHelper.isShowLcn())
            textLCN.setVisibility(View.GONE);
        else
            textLCN.setText(ChannelLabels.formatChannelNumber(channels.get(position)));

        ImageView imageView = grid.findViewById(R.id.grid_item_image);

        // The theme color is set first so that the else branch below can replace it with the
        // channel's own color.
        textView.setTextColor(titleColor);

        if (RemoteConfigHelper.isLoggingAllowed()) {
            logoLoader.showChannelIcon(imageView, channels.get(position).getNumber());
            imageView.setVisibility(View.VISIBLE);
        } else {
            Canale c = channels.get(position);
            // The image string gets a '#' prefix and is parsed as a color, so it must hold hex
            // digits that Color.parseColor accepts; any other value makes it throw
            // IllegalArgumentException.
            if (c != null && !c.getImage().isEmpty())
                textView.setTextColor(Color.parseColor("#" + c.getImage()));
            imageView.setVisibility(View.GONE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        return grid;
    }
}
