/*
 * Shows a swipeable pager of program details under a banner ad, and keeps the action bar's icon
 * and title in step with the program on the current page. The program list and start index live in
 * static fields, set by newInstance or by the arguments bundle in onCreate, so every instance
 * shares them and the last writer wins. onCreate must run before onActivityCreated because it
 * creates the ad controller used there, and onResume, onPause and onDestroy forward to that same
 * controller. The icon is the channel logo scaled with ChannelLogoCache.scaleBitmap at 50, and the
 * title is the program's start date parsed as yyyy-MM-dd and re-formatted by TimeUtils.formatDate.
 */
package app.guide.ui;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.se.R;

import app.util.AdController;
import app.util.ChannelLogoCache;
import app.util.TimeUtils;

import config.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ProgramDetailFragment extends Fragment {
    /**
     * Static, so these values outlive a single fragment and are seen by every instance.
     */
    private static ArrayList<ProgrammaTV> programs;
    private static int position;
    AdController presenter;
    ViewPager pager;
    ProgrammaPagerAdapter pagerAdapter;

    /**
     * No arguments bundle is set here, so onCreate skips its arguments branch and the static
     * values written below stay in place.
     */
    public static ProgramDetailFragment newInstance(ListaProgrammiTV listaProgrammiTV, int intPos) {
        ProgramDetailFragment fragment = new ProgramDetailFragment();
        ProgramDetailFragment.programs = listaProgrammiTV;
        ProgramDetailFragment.position = intPos;
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no list set, the fragment shows neither the ad nor the pager.
        if (this.programs == null)
            return;

        presenter.showBanner(getActivity(), getView().findViewById(R.id.adMobView), "programmadettaglio");
        pagerAdapter = new ProgrammaPagerAdapter(getChildFragmentManager(), programs, position, getActivity());
        pager = getView().findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // The pager opens on the chosen program, not the first one.
        pager.setCurrentItem(position);

        // The page listener is only attached further down, after setCurrentItem, so the header for
        // the first page has to be set directly here.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final boolean nightModeOn = sharedPreferences.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);
        ChannelLogoCache logoLoader = new ChannelLogoCache(getActivity(), nightModeOn);
        actionBar.setIcon(ChannelLogoCache.scaleBitmap(getActivity(),
                logoLoader.getChannelIcon(programs.get(position).getChannelId()), 50));

        // Imposto la data
        SimpleDateFormat dateProviderFormatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            String data = TimeUtils.formatDate(dateProviderFormatter.parse(programs.get(position).getStartDate()));
            // A leading space separates the date from the icon. If the date fails to parse, the
            // title is left unchanged.
            actionBar.setTitle(" " + data);
        } catch (ParseException ignored) {
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            // This position parameter is the newly selected page and hides the static field. The
            // logo loader is rebuilt here, so the night-mode preference is read again on every
            // page change.
            @Override
            public void onPageSelected(int position) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                final boolean nightModeOn = sharedPreferences.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);
                ChannelLogoCache logoLoader = new ChannelLogoCache(getActivity(), nightModeOn);
                // Any failure is swallowed, and the icon from the previous page stays.
                try {
                    actionBar.setIcon(ChannelLogoCache.scaleBitmap(getActivity(),
                            logoLoader.getChannelIcon(programs.get(position).getChannelId()), 50));
                } catch (Exception e) {
                }

                SimpleDateFormat dateProviderFormatter = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    String data = TimeUtils.formatDate(dateProviderFormatter.parse(programs.get(position).getStartDate()));
                    actionBar.setTitle(" " + data);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.presenter = new AdController();

        if (getArguments() != null) {
            this.position = getArguments().getInt("position");
            // The value stored under listaProgrammi is cast back to a list, the same way
            // newInstance assigns a ListaProgrammiTV to the ArrayList field.
            this.programs = (ArrayList) getArguments().getParcelable("listaProgrammi");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_programma_dettaglio, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.presenter != null)
            this.presenter.resumeAds();
    }

    @Override
    public void onDestroy() {
        // Ads are torn down before the fragment's own teardown.
        if (this.presenter != null)
            this.presenter.destroyAds();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (this.presenter != null)
            this.presenter.pauseAds();

        super.onPause();
    }
}
