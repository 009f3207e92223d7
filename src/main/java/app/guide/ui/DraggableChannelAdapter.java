/*
 * Binds a list of (id, name) pairs to rows of a drag-reorderable list, showing each name next to a
 * channel logo looked up by the id. The pair's first element is both the logo key and the stable
 * id the drag library uses to follow a row while it moves. The night-mode preference is read once
 * in the constructor, so the logo loader keeps the theme that was active when the adapter was
 * built.
 */
package app.guide.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.dalleren.guidatv.se.R;
import com.woxthebox.draglistview.DragItemAdapter;

import app.util.ChannelLogoCache;

import config.AppConfig;

import java.util.ArrayList;

public class DraggableChannelAdapter
        extends DragItemAdapter<Pair<Long, String>, DraggableChannelAdapter.ChannelViewHolder> {

    private int layoutId;
    private int handleId;
    private boolean dragOnLongPress;
    private ChannelLogoCache logoLoader;

    DraggableChannelAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int handleId,
                            boolean dragOnLongPress, Context context) {
        this.layoutId = layoutId;
        this.handleId = handleId;
        this.dragOnLongPress = dragOnLongPress;
        // The list is handed to the base class, which exposes it as mItemList for binding and for
        // ids below.
        setItemList(list);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean nightModeOn = sharedPreferences.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);
        logoLoader = new ChannelLogoCache(context, nightModeOn);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        String text = mItemList.get(position).second;
        holder.titleView.setText(text);
        // The Long id is narrowed to int for the logo lookup.
        logoLoader.showChannelIcon(holder.getLogo(), mItemList.get(position).first.intValue());
        // The row's pair is stored as the view tag, so code that holds only the view can read back
        // the id and name.
        holder.itemView.setTag(mItemList.get(position));
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public long getUniqueItemId(int position) {
        // Rows are told apart by this value, so two pairs with the same first element would share
        // one id.
        return mItemList.get(position).first;
    }

    class ChannelViewHolder extends DragItemAdapter.ViewHolder {
        TextView titleView;
        ImageView logoView;

        ChannelViewHolder(final View itemView) {
            // Handle id and long-press mode come from the enclosing adapter, which is why this
            // holder is an inner class.
            super(itemView, handleId, dragOnLongPress);
            titleView = itemView.findViewById(R.id.text);
            logoView = itemView.findViewById(com.dalleren.guidatv.se.R.id.image);
        }

        ImageView getLogo() {
            return logoView;
        }

        @Override
        public void onItemClicked(View view) {
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returning true consumes the long click.
            return true;
        }
    }
}
