/*
 * One page of a pager that lists programs for a channel group at the current date and time. It
 * loads through ProgramLoader and shows either the list or an error text with a retry button. The
 * page index picks the loader call: 0 uses loadScheduleDefault, 1 uses loadSchedule, and any other
 * value loads nothing. The loader calls back onDataReady, which checks the loader's error or else
 * takes the programs from ProgramLoader.filterPrograms and builds a ProgramListAdapter. The first
 * visible row is saved through CacheManager's static setter while scrolling and restored in
 * setUserVisibleHint through the matching getter.
 */
package app.guide.ui;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.se.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import app.util.ProgramLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ProgramsPerDayFragment extends Fragment implements ProgramLoader.OnDataListener {
    
    /**
     * Only values 0 and 1 trigger a load.
     */
    private int pageIndex;
    private ListView listView;
    private String channelGroup;
    private Button retryButton;
    private TextView errorText;
    ViewGroup container;
    LayoutInflater inflater;
    private ProgramLoader presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        View rootView = inflater.inflate(R.layout.fragment_programmi_per_giorno_page, container, false);
        Bundle bundle = this.getArguments();
        // These keys must match the ones InOndaPagerAdapter.getItem puts in the arguments.
        this.pageIndex = bundle.getInt("indicePagina");
        this.channelGroup = bundle.getString("gruppoCanali");
        this.listView = rootView.findViewById(R.id.listview);
        this.errorText = rootView.findViewById(R.id.txtErroreConnessione);
        this.errorText.setVisibility(View.GONE);
        
        retryButton = rootView.findViewById(R.id.btnRiprova);
        retryButton.setVisibility(View.GONE);
        // Retry repeats the initial load with a fresh date and time, then disables itself until
        // onDataReady enables it again, so repeated taps cannot start overlapping loads.
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar date = Calendar.getInstance();
                SimpleDateFormat dateEndpointFormatter = new SimpleDateFormat("yyyy-MM-dd");
                String currentDate = dateEndpointFormatter.format(date.getTime());
                // Seconds are fixed at zero: a clock reading of 20:47:33 is sent as 20:47:00.
                SimpleDateFormat timeEndpointFormatter = new SimpleDateFormat("HH:mm:00");
                String currentTime = timeEndpointFormatter.format(date.getTime());
                switch (pageIndex) {
                    case 0:
                        presenter.loadScheduleDefault(currentDate, currentTime, channelGroup);
                        break;
                    case 1:
                        presenter.loadSchedule(currentDate, currentTime, channelGroup);
                        break;
                }

                retryButton.setEnabled(false);
            }
        });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final boolean showFifthChannel = sharedPreferences.getBoolean("pref_key_hide_sky", false);
        final boolean showMediasetPremium = sharedPreferences.getBoolean("pref_key_hide_mediasetpremium", false);
        final boolean showSixthChannel = sharedPreferences.getBoolean("pref_key_hide_primafila", false);
        final boolean showRsiChannel = sharedPreferences.getBoolean("pref_key_hide_rsi", false);
        
        // The four flags are passed by position, and the second one read above goes first, so this
        // order must follow the constructor's parameters.
        presenter = new ProgramLoader(getActivity(), showMediasetPremium, showFifthChannel, showSixthChannel, showRsiChannel);
        // The listener is registered before the first load call so the result has somewhere to go.
        presenter.setListener(this);
        
        Calendar date = Calendar.getInstance();
        SimpleDateFormat dateEndpointFormatter = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = dateEndpointFormatter.format(date.getTime());
        SimpleDateFormat timeEndpointFormatter = new SimpleDateFormat("HH:mm:00");
        String currentTime = timeEndpointFormatter.format(date.getTime());
        switch (pageIndex) {
            case 0:
                presenter.loadScheduleDefault(currentDate, currentTime, channelGroup);
                break;
            case 1:
                presenter.loadSchedule(currentDate, currentTime, channelGroup);
                break;
        }
        return rootView;
    }
    
    @Override
    public void onDataReady() {
        // Re-enable retry button whenever data arrives (success or error)
        retryButton.setEnabled(true);

        // On error, the list is left as it was and only the error text and retry button are shown.
        if (presenter.getError() != null) {
            errorText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);

            final android.content.Context context = getActivity();
            // getActivity is null once the fragment is detached, so the adapter is not built then.
            if (context == null) return;

            // This is a static call, so the programs come from ProgramLoader's class-level data
            // filtered by this page's group, not from the presenter instance.
            final ListaProgrammiTV programs = ProgramLoader.filterPrograms(channelGroup);

            listView.setAdapter(new ProgramListAdapter(context, programs));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rows map one-to-one to this list, so the clicked position indexes programs
                    // directly.
                    ProgrammaDettaglioActivity2.Companion.start(getActivity(), position, "titolo", programs);
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                    CacheManager.getInstance(AppController.getInstance());
                    // i is the first visible row, saved on every scroll callback.
                    CacheManager.setScrollPosition(i);
                }
            });
        }
    }

    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here stops a pending load from calling onDataReady after the views are gone.
        if(presenter != null)
            presenter.cancelLoading();
    }

    /*
        Setta la posizione di scroll
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        CacheManager.getInstance(AppController.getInstance());
        int currentPosition = CacheManager.getScrollPosition();

        // This hint can arrive before onCreateView, when listView is still null, and then nothing
        // is restored.
        if(listView != null){
            try {
                // Any failure while restoring the position is ignored.
                listView.setSelection(currentPosition);
            }catch (Exception e){
                
            }
        }

    }
}
