package app.guide.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.AdController;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.ScheduleLoader;

import com.dalleren.guidatv.CanalePalinsestoActivity;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.epg.EPG;
import com.dalleren.guidatv.se.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import config.AppConfig;
import epgview.EpgAdapter;
import epgview.EpgClickListener;
import epgmodel.ChannelCell;
import epgmodel.ProgramCell;
import epgdata.EpgDataAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fragment con scelta giorno per channelGroup specifico.
 *
 *
 */

public class TimelineFragment extends Fragment implements ScheduleLoader.ScheduleListener  {

    private String channelGroup;    // gruppo canali
    private String day;             // giorno col corrente
    private EPG epg;
    private ScheduleLoader programsLoader;  // loader per programmi
    AdController adHelper;          // pubblicita'
    private EpgAdapter epgAdapter;
    /**
     * Key of the tapped program, kept until the schedule load finishes and onLoaded looks it up.
     */
    private String selectedProgramKey; // sto caricando il palinsesto prima di mostrare il dettaglio programma


    /**
     * new instance per costruzione dell' istanza
     *
     * @param channelGroup
     * @param day
     * @return
     */
    public static TimelineFragment newInstance(String channelGroup, String day) {
        TimelineFragment fragment = new TimelineFragment();
        Bundle args = new Bundle();
        args.putString("gruppoCanali", channelGroup);
        args.putString("giorno", day);
        fragment.setArguments(args);
        return fragment;
    }


    public TimelineFragment() {
    }


    /**
     * richiamata dal ScheduleLoader  quando ha terminato caricamento palinsesto
     */
    @Override
    public void onLoaded() {
        // On a load error nothing is opened.
        boolean loadError = programsLoader.getError() != null ? true : false;
        if (!loadError) {
            // Reads the shared static result rather than a value held by programsLoader.
            ListaProgrammiTV programTVS = ScheduleLoader.getProgrammes();

            // vedo se sono riuscito se finito con risultati
            if (programTVS != null) {
                // utilizzo keyProgramma per determinare la posizione del programma nella lista
                int pos=-1;
                // Linear search for the selected key. pos stays -1 if no entry matches, otherwise
                // it is the start index in the detail list.
                int i=0;
                for(ProgrammaTV p : programTVS){
                    if(String.valueOf(p.getIdProgramma()).equals(selectedProgramKey)){
                        pos=i;
                        break;
                    }
                    i++;
                }

                if (pos != -1) {
                    // uso il normale dettaglio programma
                    ProgrammaDettaglioActivity2.Companion.start(getActivity(), pos,"", programTVS);  // background ""
                } else {
                    // A missing key is only logged; the user sees no feedback.
                    String error = "Errore keyProgramma " + selectedProgramKey + " non trovato";
                    Log.e("TimelineFragment", error);
                }



            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, channelGroup and day stay null.
        if (getArguments() != null) {
            channelGroup = getArguments().getString("gruppoCanali");
            day =  getArguments().getString("giorno");
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_timeline, container, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean nightMode =  prefs.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);

        epg = view.findViewById(R.id.epg);

        // colore di sfondo
        if(nightMode == false) {
            epg.setBackgroundColor(getResources().getColor(R.color.epg_white_background));
        }

        epg.setEPGClickListener(new EpgClickListener() {

            /**
             * handler chiamato quando pulsante  palinsesto e' stato premuto
             * @param row
             * @param col
             * @param programCell
             */
            @Override
            public void onProgramClick(int row, int col, ProgramCell programCell) {
                // The day is taken from the program's start time in the device time zone. A
                // program starting at 23:30 is loaded with that evening's date, not the next
                // day's.
                Date date = new Date(programCell.getStartTime());
                SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");     // serve giorno di inizio del palinsesto
                String day=format1.format(date);
                // epgAdapter is created later in onCreateView, so taps before then do nothing.
                if(epgAdapter != null) {
                    int channelIndex = epgAdapter.getChannel(row).getChannelId();
                    // The key must match the one in the loaded schedule for onLoaded to find the
                    // program.
                    selectedProgramKey = String.valueOf(programCell.getProgramId());  // uso per ricercare keyProgramma tra palinsesto e programmi devono combaciare

                    if(AppConfig.DEBUG) Log.d("TimelineActivity", "keyProgramma: " + selectedProgramKey);

                    // Each tap creates a new loader. onLoaded always compares against the latest
                    // selectedProgramKey.
                    programsLoader = new ScheduleLoader(getActivity());
                    programsLoader.setListener(TimelineFragment.this);
                    programsLoader.loadSchedule(channelIndex, day);
                }
            }

            /**
             * handler chiamato quando pulsante canale e' stato premuto
             *
             * @param index
             * @param channelCell
             */
            @Override
            public void onChannelClick(int index, ChannelCell channelCell) {
                android.content.Intent myIntent = new android.content.Intent(getActivity(), CanalePalinsestoActivity.class);
                myIntent.putExtra("idCanale", channelCell.getChannelId()); // identificativo canale
                startActivity(myIntent);
            }


            /**
             * chiamato quando va da scaricare nuovi palinsesti
             */
            @Override
            public void onLoadMore() {
                // The EPG view is refreshed when it asks for more data.
                epg.refresh(true);
            }
        });

        // day (yyyy-MM-dd) goes to EpgDataAdapter as it is.
        String targetDay = day;
        epgAdapter = new EpgDataAdapter(getActivity(), epg, channelGroup, targetDay);

        AnalyticsTracker.logMenu("timeline", "Timeline");

        adHelper = new AdController();
        adHelper.showBanner(getActivity(), view.findViewById(R.id.adMobView), "timeline");

        return view;
    }




    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // adHelper is only set at the end of onCreateView, so each ad call is guarded.
        if(adHelper!=null)adHelper.pauseAds();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adHelper!=null)adHelper.resumeAds();
    }

    @Override
    public void onDestroy() {
        if(adHelper!=null)adHelper.destroyAds();
        super.onDestroy();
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
