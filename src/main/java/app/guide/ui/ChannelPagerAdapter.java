/*
 * Builds a pager with one FavouritesGridFragment page per channel group, leaving out the
 * favourites group. The constructor registers this adapter as the listener of the shared
 * ChannelCache and then asks the cache to refresh. onChanged rebuilds the group list, removes the
 * favourites entry, updates count and notifies the pager. Until onChanged has run, count stays 0
 * and channelNames is null, so the pager asks for no pages or titles.
 */
package app.guide.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.util.ChannelCache;
import androidx.legacy.app.FragmentStatePagerAdapter;

import com.dalleren.guidatv.entities.ListaCanali;
import com.dalleren.guidatv.se.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

/**
 * Adapter con una pagina per ogni gruppo di canali, escluso il gruppo dei preferiti.
 */
public class ChannelPagerAdapter extends FragmentStatePagerAdapter  implements ChannelCache.ChannelListener {
    /**
     * Page count; set only in onChanged, after the favourites group has been removed.
     */
    private int count;
    private ArrayList<String> channelNames;
    private FragmentManager fragmentManager;
    Context context;

    boolean hideSky;
    boolean hideMediasetPremium;

    ChannelCache channelStore; // cache dati

    public ChannelPagerAdapter(FragmentManager fragmentManager,  Context context) {
        super(fragmentManager);
        this.fragmentManager =  fragmentManager;

        count = 0;
        this.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        hideSky = prefs.getBoolean("pref_key_hide_sky", false);
        hideMediasetPremium = prefs.getBoolean("pref_key_hide_mediasetpremium", false);
        // The listener is registered before refresh is requested, so onChanged can receive the
        // refreshed groups.
        channelStore = ChannelCache.getInstance(context);
        channelStore.setListener(this);
        channelStore.refresh();
    }


    @Override
    public Fragment getItem(int position) {

        // position indexes the filtered list, so page N shows the Nth group that is not the
        // favourites group.
        String groupName = channelNames.get(position);
        ListaCanali channels = channelStore.getChannelsByGroup(groupName);
        Fragment fragment = new FavouritesGridFragment();
        Bundle args = new Bundle();
        args.putParcelable("object", channels);
        fragment.setArguments(args);

        return fragment;
    }

    public void refresh() {
        if(channelStore != null) {
            // Asks the cache to reset; the null check covers a missing cache.
            channelStore.reset();
        }
    }


    @Override
    public int getCount() {
        return count;
    }



    @Override
    public CharSequence getPageTitle(int position) {

        String title = "";
        try {
            title = channelNames.get(position);
            // Capitalises the first letter, e.g. "sport" becomes "Sport". An empty name or an
            // out-of-range position throws here; the exception goes to Crashlytics and the page
            // gets an empty title.
            title = title.substring(0, 1).toUpperCase() + title.substring(1);
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return title;
    }


    @Override
    public void onChanged() {
        channelNames = channelStore.getGroups();
        // Se ci sono i preferiti, li tolgo dai gruppi
        channelNames.remove(context.getString(R.string.preferiti));
        // count is taken after the removal so it matches the pages getItem can build.
        count = channelNames.size();
        notifyDataSetChanged();

    }
}
