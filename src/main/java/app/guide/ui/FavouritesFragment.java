/*
 * Hosts the favourite-selection screen, made of a ViewPager fed by ChannelPagerAdapter and a
 * button that opens SortingActivity. Setup runs in onActivityCreated, after onCreateView has
 * inflated the layout, because it looks up views through getView. The number of favourites is
 * sampled once at that point. If it was zero, pausing the screen shows a long toast with the
 * restart_favourites message. onDestroyView asks the pager adapter to refresh.
 */
package app.guide.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.SortingActivity;
import com.dalleren.guidatv.se.R;

import app.util.AnalyticsTracker;
import app.util.FavoriteChannels;

public class FavouritesFragment extends Fragment {

    ChannelPagerAdapter pagerAdapter;

    ViewPager pager;

    int favouritesCount;

    public static FavouritesFragment newInstance() {
       return new FavouritesFragment();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Logs this menu to analytics every time the fragment's activity creation completes.
        AnalyticsTracker.logMenu("seleziona_preferiti", "Seleziona Preferiti");

        // Uses the child fragment manager because the pages are fragments nested inside this one.
        pagerAdapter = new ChannelPagerAdapter(getChildFragmentManager(), getActivity());
        pager = getView().findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        Button btnOrder = getView().findViewById(R.id.btnOrder);
        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SortingActivity.class);
                startActivity(intent);
            }
        });

        // Counted only here, so favourites ticked later on this screen do not change the check
        // made in onPause.
        this.favouritesCount = FavoriteChannels.getInstance(getActivity()).getFavorites().size();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(
                R.layout.fragment_seleziona_preferiti, container, false);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // pagerAdapter stays null if onActivityCreated never ran.
        if (pagerAdapter != null)
            this.pagerAdapter.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.favouritesCount == 0) {
            // The toast is best-effort: any exception while building or showing it, such as a
            // missing activity, is caught and ignored.
            try{
                Toast.makeText(getActivity(), R.string.restart_favourites, Toast.LENGTH_LONG).show();

            }
            catch (Exception ex2) {

            }
        }
    }


}
