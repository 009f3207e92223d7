/*
 * Supplies rows for a navigation drawer list from a list of DrawerItem. Each getView call inflates
 * a new row rather than reusing convertView. Position 11 gets an empty-row layout, and every other
 * position shows its item's icon and title.
 */
package app.guide.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.se.R;

import app.util.RemoteConfigHelper;
import config.AppConfig;
import model.DrawerItem;

import java.util.ArrayList;

public class DrawerMenuAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<DrawerItem> drawerItems;

    public DrawerMenuAdapter(Context context, ArrayList<DrawerItem> dItems) {
        this.context = context;
        // The list is held by reference, so getCount follows later changes made to the same list.
        drawerItems = dItems;
    }

    @Override
    public int getCount() {
        return drawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return drawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes if items before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (RemoteConfigHelper.isIapEnabled()) {
            int i = AppConfig.PURCHASE_ITEM_POSITION;
        }

        View view;
        // Position 11 uses a separate layout, and no icon or title is bound for it.
        if (position ==11) {
            // With a null parent, the layout parameters on the inflated root are not applied.
            view = mInflater.inflate(R.layout.drawer_list_item_empty, null);
        } else {
            view = mInflater.inflate(R.layout.drawer_list_item, null);

            // These ids must resolve to views in drawer_list_item.
            ImageView imgIcon = view.findViewById(R.id.icon);
            TextView txtTitle = view.findViewById(R.id.title);

            // getIcon is used as a drawable resource id.
            imgIcon.setImageResource(drawerItems.get(position).getIcon());
            if (position == 11) {
                if (CacheManager.getInstance(AppController.getInstance()).hasSubscription()) {
                    txtTitle.setText(context.getString(R.string.manage_subscription));
                } else {
                    txtTitle.setText(drawerItems.get(position).getTitle());
                    txtTitle.setTypeface(null, Typeface.ITALIC);
                    txtTitle.setTextColor(Color.rgb(204, 229, 255));
                }
            } else {
                txtTitle.setText(drawerItems.get(position).getTitle());
            }

        }
        return view;
    }
}
