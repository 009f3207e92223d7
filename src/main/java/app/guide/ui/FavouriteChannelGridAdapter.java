/*
 * Backs a grid where the user ticks channels as favourites. Each cell shows the channel name,
 * either a logo or an enlarged colored name depending on a remote flag, and a checkbox that
 * mirrors the shared FavoriteChannels state. Ticking adds the channel with a computed order,
 * unticking removes it, and every change is saved at once. The theme color, the night-mode logo
 * loader and the favourites instance are set up once in the constructor. Cells are recycled
 * through convertView, so each bind sets the checkbox state and its listener again.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaCanali;
import com.dalleren.guidatv.se.R;

import config.AppConfig;
import app.util.ChannelLogoCache;
import app.util.FavoriteChannels;
import app.util.RemoteConfigHelper;

public class FavouriteChannelGridAdapter extends BaseAdapter {

    private Context context;

    private ListaCanali channels;

    private ChannelLogoCache logoLoader;

    private int titleColor;

    /**
     * Shared instance from FavoriteChannels.getInstance; the checkboxes read it and write to it
     * directly.
     */
    private FavoriteChannels favouritesManager;


    private String tag = FavouriteChannelGridAdapter.class.getSimpleName();

    public FavouriteChannelGridAdapter(Context context, ListaCanali channels) {
        this.context = context;
        this.channels = channels;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean modSerale = prefs.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);
        this.logoLoader = new ChannelLogoCache(context, modSerale);
        this.favouritesManager = FavoriteChannels.getInstance(context);

        TypedValue typedValue = new TypedValue();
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
        return channels.get(position).getNumber();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Declared final so that the click listener created below can capture this cell's values.
        final int number;
        final int order;

        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View grid;

        // Reuses a recycled cell when the grid supplies one, and everything below is rebound for
        // the current position.
        if (convertView == null) {
            grid = new View(this.context);

            grid = mInflater.inflate(R.layout.seleziona_preferiti_grid_cella, null);
        } else {
            grid = (View) convertView;
        }

        TextView textView = grid.findViewById(R.id.grid_item_label);
        textView.setText(channels.get(position).getName());

        ImageView imageView = grid.findViewById(R.id.grid_item_image);

        number = channels.get(position).getNumber();
        // Order stored with a new favourite: the position unless it is 9999, else the type unless
        // it is 9999, else the channel number. For example, position 9999, type 12 and number 5
        // give 12, while position 9999, type 9999 and number 5 give 5.
        order = channels.get(position).getPosition() != 9999 ? channels.get(position).getPosition() : channels.get(position).getType() != 9999 ? channels.get(position).getType() : number;

        // The theme color is set first so that the else branch can replace it with the channel's
        // own color.
        textView.setTextColor(titleColor);

        if (RemoteConfigHelper.isLoggingAllowed()) {
            logoLoader.showChannelIcon(imageView, channels.get(position).getNumber());
            imageView.setVisibility(View.VISIBLE);
        } else {
            Canale c = channels.get(position);
            if (c != null && !c.getImage().isEmpty())
                textView.setTextColor(Color.parseColor("#" + c.getImage()));
            imageView.setVisibility(View.GONE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        final CheckBox checkBox = grid.findViewById(R.id.grid_item_checkBox);

        // setChecked does not fire an OnClickListener, so binding a cell never changes the
        // favourites; only user clicks do.
        checkBox.setChecked(favouritesManager.isFavorite(number));


        // Replacing the listener on every bind ties a recycled checkbox to the current channel's
        // number and order.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs, the checkbox has already toggled, so isChecked is the
                // new state and true means add.
                if (checkBox.isChecked())
                    favouritesManager.add(number, order);
                else
                    favouritesManager.remove(number);
                // Saved after every toggle, so each change is persisted without a separate save
                // step when leaving the screen.
                favouritesManager.save();
            }
        });

        return grid;
    }
}
