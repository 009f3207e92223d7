/*
 * Hosts a ViewPager of InOndaPagerAdapter pages for one channel group, with a banner ad above it.
 * onCreate reads the group from the arguments and sets up CacheManager. onCreateView inflates the
 * layout, and onActivityCreated, which runs once the view exists, starts the banner and attaches
 * the pager. The pause, resume and destroy callbacks pass on to the AdController so the banner
 * follows the fragment's lifecycle.
 */
package app.guide.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import app.util.AdController;
import app.util.AnalyticsTracker;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.se.R;

import logging.Logger;

/**
 * Fragment "In Onda / A Seguire" per un gruppo di canali.
 */
public class InOndaFragment extends Fragment {

    /**
     * Group name read from the "gruppoCanali" argument; stays null when the fragment has no
     * arguments.
     */
    private String channelGroup;
    ViewPager pager;
    InOndaPagerAdapter pagerAdapter;
    AdController adHelper;          // pubblicita'

    /**
     * new instance per costruzione dell' istanza
     * @param channelGroup
     * @return
     */
    public static InOndaFragment newInstance(String channelGroup) {
        // The "gruppoCanali" key must match the one onCreate reads.
        InOndaFragment fragment = new InOndaFragment();
        Bundle args = new Bundle();
        args.putString("gruppoCanali", channelGroup);
        fragment.setArguments(args);
        return fragment;
    }



   @Override
    public void onActivityCreated(Bundle savedInstanceState){
        // getView() is non-null here because onCreateView has already returned the layout.
        super.onActivityCreated(savedInstanceState);
        AnalyticsTracker.logMenu("inonda_aseguire", "In Onda / A Seguire");

        adHelper = new AdController();
        // The banner goes into the adMobView of this layout, with "inonda" as its placement name.
        adHelper.showBanner(getActivity(), getView().findViewById(R.id.adMobView), "inonda");

        // Pages are managed through this fragment's child fragment manager, so they go with it.
        pagerAdapter = new InOndaPagerAdapter(getChildFragmentManager(), channelGroup);
        // Set up the ViewPager with the sections adapter.
        pager  = getView().findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments channelGroup stays null, and the pager adapter receives null.
        if (getArguments() != null) {
            channelGroup = getArguments().getString("gruppoCanali");
        }

        // CacheManager is set up here, before the pager adapter is created in onActivityCreated.
        CacheManager.init(AppController.getInstance());
        CacheManager.setMode(0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_in_onda, container, false);
        return view;
    }


    @Override
    public void onDestroy() {
        // adHelper is null if the fragment is destroyed before onActivityCreated ran; each ad call
        // checks for that.
        if(adHelper!=null)adHelper.destroyAds();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Logger.log("bannerBiz onPause");
        // Ads are paused before the superclass pause, and resumed only after the superclass
        // resume.
        if(adHelper!=null)adHelper.pauseAds();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("bannerBiz onResume");
        if(adHelper!=null)adHelper.resumeAds();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }



}
