/*
 * Shows one day's programmes for one channel, loaded through ScheduleLoader. onCreateView reads
 * the channel id, date and date title from the arguments, registers the fragment as the loader's
 * listener and starts a load. onLoaded then shows either the error text with a retry button or the
 * filled list, scrolled to the programme TimeUtils reports as current. The retry button stays
 * disabled while a retry is pending, and taps on a row open the detail screen with the whole list.
 * onDestroyView resets the loader.
 */
package app.guide.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.se.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import app.util.ScheduleLoader;
import app.util.TimeUtils;

public class ChannelScheduleFragment extends Fragment implements ScheduleLoader.ScheduleListener {

    private ListView listView;
    private TextView errorText;
    private Button retryButton;

    private int channelId;
    private String date;
    private String dateTitle;

    private ScheduleLoader presenter;

    @Override
    public void onLoaded() {
        // Re-enabled on every result, error or success, so the retry that disabled it can be
        // repeated after a further failure.
        retryButton.setEnabled(true);

        if (presenter.getError() != null){
            errorText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        }
        else {
            errorText.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            // The programmes come from a static accessor on ScheduleLoader, not from the presenter
            // instance.
            final ListaProgrammiTV programmes = ScheduleLoader.getProgrammes();
            ProgrammeListAdapter programmaAdapter = new ProgrammeListAdapter(getActivity(), programmes);
            listView.setAdapter(programmaAdapter);
            int posizione = TimeUtils.getCurrentPosition(programmes);

            listView.setSelection(posizione);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The detail screen gets the tapped index together with the full list and the
                    // day title, so it can show the neighbouring programmes too.
                    ProgrammaDettaglioActivity2.Companion.start(getActivity(), position, dateTitle, programmes);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Crea la view della fragment
        View rootView = inflater.inflate(R.layout.fragment_canale_palinsesto_page, container, false);

        // Recupera l'array con gli argomenti passati alla fragment
        Bundle args = getArguments();

        // Riferimento alla lista dei programmi
        listView = rootView.findViewById(R.id.listview);

        errorText = rootView.findViewById(R.id.txtErroreConnessione);
        errorText.setVisibility(View.GONE);

        retryButton = rootView.findViewById(R.id.btnRiprova);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // channelId and date are assigned further down in onCreateView, but this code only
                // runs on a click, by which time both are set.
                presenter.loadSchedule(channelId, date);
                retryButton.setEnabled(false);
            }
        });

        // Recupera dall'array argomenti canale, data e titolo
        channelId = args.getInt("canale");
        date = args.getString("data");
        dateTitle = args.getString("dataTitolo");


        // The listener is set before loadSchedule so the result is delivered to this fragment's
        // onLoaded.
        presenter = new ScheduleLoader(null);
        presenter.setListener(this);
        presenter.loadSchedule(channelId, date);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // presenter is only assigned in onCreateView, hence the null check.
        if (presenter != null)
            presenter.reset();
    }
}
