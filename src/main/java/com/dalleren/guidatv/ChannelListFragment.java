package com.dalleren.guidatv;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.se.R;

import app.guide.ui.GroupPagerAdapter;

import app.util.AdController;
import app.util.AnalyticsTracker;
import app.util.ChannelCache;

import java.util.ArrayList;

/**
 * Mostra le pagine con le liste per ciascun tipo di canali
 */
public class ChannelListFragment extends Fragment  {
    private ChannelListListener listener;
    private String channelGroup;
    private String tag = ChannelListFragment.class.getSimpleName();
    AdController adManager;
    GroupPagerAdapter pagerAdapter;
    ViewPager viewPager;

    /**
     * Stores the group under "gruppoCanali", the same key onCreate reads back. Both places must
     * use the same key.
     */
    public static ChannelListFragment newInstance(String channelGroup) {
        ChannelListFragment fragment = new ChannelListFragment();
        Bundle args = new Bundle();
        args.putString("gruppoCanali", channelGroup);
        fragment.setArguments(args);
        return fragment;
    }

    public ChannelListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs in onActivityCreated rather than onCreate because getView() is non-null only
        // once onCreateView has returned.
        pagerAdapter = new GroupPagerAdapter(this.getChildFragmentManager(), getActivity(), channelGroup);
        viewPager = getView().findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        // The page index is taken to be the group's position in the cached group list. If the list
        // is null or channelGroup is not in it, the pager stays on its first page.
        ArrayList<String> groups = ChannelCache.getInstance(getActivity()).getGroups();
        if (groups != null) {
            int position = 0;
            for (String group : groups) {
                if (group.equals(channelGroup)) {
                    // This guards against a cached list holding more groups than the adapter has
                    // pages.
                    if (position < pagerAdapter.getCount()) {
                        viewPager.setCurrentItem(position);
                    }
                    break;
                }
                position += 1;
            }
        }

        // A new ad controller is built each time the activity is created, and the previous one is
        // destroyed. The pause, resume and destroy hooks check for null because they can run
        // before this point.
        if (adManager != null) adManager.destroyAds();
        adManager = new AdController();
        LinearLayout adMobView = getView().findViewById(R.id.adMobView);
        adManager.showBanner(getActivity(), adMobView, "canali");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ChannelListListener. Otherwise attaching fails at once
        // with a ClassCastException.
        try {
            listener = (ChannelListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            channelGroup = getArguments().getString("gruppoCanali");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_canali, container, false);
    }

    @Override
    public void onDestroy() {
        // Ads are torn down before super.onDestroy.
        if (adManager != null) {
            adManager.destroyAds();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pagerAdapter != null) {
            pagerAdapter.refresh();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        // Ads are paused before super.onPause and resumed after super.onResume, so they only run
        // while the fragment is fully active.
        if (adManager != null) {
            adManager.pauseAds();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adManager != null) {
            adManager.resumeAds();
        }
        // Logged on every resume, so returning to this screen counts again.
        AnalyticsTracker.logMenu("elenco_canali", "Elenco Canali");
    }


    /**
     * This interface must be implemented by activities that contain this fragment to allow an
     * interaction in this fragment to be communicated to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface ChannelListListener {
    }

}
