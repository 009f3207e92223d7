/*
 * Lists the user's scheduled program notifications and lets the user open or delete them.
 * onActivityCreated starts the banner and loads the notifications once through NotificationHelper.
 * With none, it shows the empty message and sets up no adapter or handlers. Otherwise it attaches
 * a NotificationListAdapter, a tap handler that opens NotificationActivity for the program, a
 * long-press hint toast and a right-swipe handler that removes the notification. The pause, resume
 * and destroy callbacks forward to the AdController.
 */
package app.guide.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AdController;
import app.util.AnalyticsTracker;
import app.util.NotificationHelper;

import com.dalleren.guidatv.NotificationActivity;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.se.R;

import model.NotificationList;

/**
 * Fragment per la gestione delle notifiche programmate.
 */

public class NotificationManagementFragment extends Fragment {


    private RecyclerView recyclerView;
    /**
     * Stays null when there are no notifications, since the adapter is created only in the
     * non-empty branch.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    AdController adHelper;

    public NotificationManagementFragment() {
    }

    public static NotificationManagementFragment newInstance() {
        NotificationManagementFragment fragment = new NotificationManagementFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so getView() already holds the inflated layout.
        super.onActivityCreated(savedInstanceState);
        AnalyticsTracker.logMenu("gestione_notifiche", "Gestione Notifiche");

        adHelper = new AdController();
        adHelper.showBanner(getActivity(), getView().findViewById(R.id.adMobView), "gestionenotifiche");

        recyclerView = getView().findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        final NotificationHelper notificationLoader = new NotificationHelper(getActivity());
        // The same list is given to the adapter and read by the tap handler, so both see the same
        // positions.
        final NotificationList notifications = notificationLoader.getNotifications();
        // se non ci sono notifiche o notifiche da mostrare
        TextView textViewNoNotifiche =  getView().findViewById(R.id.no_notifiche);
        // In the empty case the RecyclerView gets no adapter, divider, animator or touch handlers.
        if (notifications.isEmpty()) {
            textViewNoNotifiche.setVisibility(View.VISIBLE);
        } else {

            textViewNoNotifiche.setVisibility(View.GONE);

            adapter = new NotificationListAdapter(notifications);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);

            // SwipeClickListener reports taps and long presses by the position of the row under
            // the touch.
            recyclerView.addOnItemTouchListener(
                    new SwipeClickListener(getActivity(), recyclerView, new ItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {

                            try {
                                // l' i-esimo elemento
                                ProgrammaTV progr = notifications.get(position);

                                // crea intent per attivita'  dettaglio palinsesto
                                Intent myIntent = new Intent(getActivity(), NotificationActivity.class);
                                // The program is sent as a Parcelable under "programmaTV"; if
                                // ProgrammaTV were not Parcelable, the cast would throw and the
                                // catch would hide it.
                                myIntent.putExtra("programmaTV", (Parcelable) progr);    // inserisco l'oggetto parcelable
                                myIntent.putExtra("normalExit", true);      // uscita normale
                                startActivity(myIntent);
                            } catch (Exception ex)
                            {}

                        }

                        @Override
                        public void onItemLongClick(View view, int position) {
                            // A long press only shows a hint toast and changes nothing.
                            Toast.makeText(getActivity(), getString(R.string.swipe_dx_notifica), Toast.LENGTH_SHORT).show();
                        }
                    })
            );

            ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                    new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
                        @Override
                        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                            // Returning false refuses every move, so rows keep their order.
                            return false;
                        }

                        // swipe verso destra: rimuove la notifica
                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int dir) {

                            // The position is read before any notify call changes the adapter's
                            // layout.
                            final int position = viewHolder.getAdapterPosition();

                            if(dir == ItemTouchHelper.RIGHT) {
                                // The adapter is told about the removal first, then the helper
                                // removes the notification at the same index.
                                adapter.notifyItemRemoved(position);
                                notificationLoader.removeNotification(position);
                            }
                        }
                    };

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            // The swipe handler only works once it is attached to this RecyclerView.
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gestione_notifiche, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // adHelper is null only if onActivityCreated has not run, so each ad call is guarded.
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
        // Ads are destroyed before the superclass teardown.
        if(adHelper!=null)adHelper.destroyAds();
        super.onDestroy();
    }

}
