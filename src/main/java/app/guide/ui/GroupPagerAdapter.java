/*
 * Builds a pager with one ChannelGridFragment page for every channel group in the shared
 * ChannelCache, favourites included. The constructor registers this adapter as the cache listener
 * and requests a refresh. onChanged copies the group list into channelNames, sets count and
 * notifies the pager. count stays 0 until then, so no page is requested while channelNames is
 * still null.
 */
package app.guide.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import app.util.ChannelCache;
import androidx.legacy.app.FragmentStatePagerAdapter;

import com.dalleren.guidatv.entities.ListaCanali;

import java.util.ArrayList;

/**
 * Adapter con una pagina per ogni gruppo di canali.
 */
public class GroupPagerAdapter extends FragmentStatePagerAdapter  implements ChannelCache.ChannelListener {

    private int count;
    private String group;
    private ArrayList<String> channelNames;

    ChannelCache channelStore;

    public GroupPagerAdapter(FragmentManager fragmentManager, Context context, String group) {
        super(fragmentManager);
        this.count = 0;
        this.group = group;
        channelStore = ChannelCache.getInstance(context);
        channelStore.setListener(this);
        channelStore.refresh();
    }

    @Override
    public Fragment getItem(int position) {
        String groupName = channelNames.get(position);
        ListaCanali channels = channelStore.getChannelsByGroup(groupName);
        Fragment fragment = new ChannelGridFragment();
        Bundle args = new Bundle();
        // The group's channels go to the page as a parcelable list under the "object" key.
        args.putParcelableArrayList("object", channels);
        fragment.setArguments(args);
        return fragment;
    }

    public void refresh()
    {
        if(channelStore != null) {
            channelStore.reset();
        }
    }


    @Override
    public int getCount() {
        return count;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence ret="";
        // A position past the end of the list returns an empty title instead of throwing.
        // Otherwise the first letter is upper-cased, e.g. "news" becomes "News".
        if(position<channelNames.size()) {
            String name = channelNames.get(position);
            ret = name.substring(0,1).toUpperCase().concat(name.substring(1));
        }
        return ret;
    }


    @Override
    public void onChanged() {
        channelNames = channelStore.getGroups();
        // count follows the new group list so getCount and getItem agree.
        count = channelNames.size();
        notifyDataSetChanged();
    }
}
