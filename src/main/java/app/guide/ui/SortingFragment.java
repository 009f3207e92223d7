/*
 * Shows the channels in their saved order in a DragListView, using the order from FavoriteChannels
 * and the names from ChannelCache. onCreateView builds sortedChannels from the sorted entries and
 * keeps only ids the cache can resolve. It gives that list to a DraggableChannelAdapter. onPause
 * hands the same sortedChannels list back to FavoriteChannels.setOrder, so the order saved is
 * whatever that list holds at pause time.
 */
package app.guide.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.util.ChannelCache;
import app.util.FavoriteChannels;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.se.R;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment per ordinare i canali trascinandoli nella lista.
 */

public class SortingFragment extends Fragment {


    private DragListView dragList;
    /**
     * Pairs of channel id (as long) and channel name, in display order; built in onCreateView and
     * saved in onPause.
     */
    private ArrayList<Pair<Long, String>> sortedChannels;


    public SortingFragment() {

    }


    public static SortingFragment newInstance() {
        SortingFragment fragment = new SortingFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sorting, container, false);

        dragList = view.findViewById(R.id.drag_list_view);

        // The drag callbacks do nothing; no ordering work happens while dragging.
        dragList.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {

            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {

            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {

            }
        });



            ChannelCache channelStore = ChannelCache.getInstance(getActivity());

            FavoriteChannels prefCache =FavoriteChannels.getInstance(getActivity());

            // costruisco lista ordinata
            sortedChannels= new ArrayList<>();

            // ottengo l'elenco ordinato dei canali
            List<Pair<Integer,Integer>> keyValuePairList=prefCache.getSortedEntries();

            for (Pair<Integer,Integer> par : keyValuePairList) {
                int chIndex = par.first;
                Canale ch = channelStore.getChannel(chIndex);
                // Entries whose channel is not in the cache are skipped, so they are absent from
                // the list and from what setOrder receives.
                if (ch != null) {
                    String name = ch.getName();
                    // The int index is widened to long, e.g. 5 becomes 5L, to fit Pair<Long,
                    // String>.
                    sortedChannels.add(new Pair<>((long) chIndex, name));
                }
            }


        // set the adapter
        dragList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives the sortedChannels reference itself, not a copy.
        DraggableChannelAdapter listAdapter = new DraggableChannelAdapter(sortedChannels,
                R.layout.list_item, R.id.image_drag,
                false, getActivity());
        dragList.setAdapter(listAdapter, true);

        // Items can only be dragged vertically.
        dragList.setCanDragHorizontally(false);
        
        return view;

    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Runs on every pause, and always after onCreateView has built sortedChannels.
        FavoriteChannels prefCache =FavoriteChannels.getInstance(getActivity());
        prefCache.setOrder(sortedChannels);

    }


}
