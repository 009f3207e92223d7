/*
 * Hosts drawer navigation over the android.app fragment manager. onCreate sends the user to the
 * splash when no channel groups are cached. Otherwise it builds the drawer, and either selects the
 * requested position on a fresh start or restores the group and position from saved state.
 * selectItem is the only way screens change: it swaps the content frame, checks the drawer row and
 * updates the title. drawerPosition and channelGroup are saved across recreation and drive both
 * the title and the group menu. SerataFragment, nested here, is the evening list screen.
 */
package com.dalleren.guidatv;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.se.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import app.guide.ui.DrawerMenuAdapter;
import app.guide.ui.FavouritesFragment;
import app.guide.ui.InOndaFragment;
import app.guide.ui.NotificationManagementFragment;
import app.guide.ui.ProgramListAdapter;
import app.guide.ui.TimelineFragment;

import app.util.AdController;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.ChannelCache;
import app.util.ProgrammeListBiz;
import app.util.RateDialog;

import config.AppConfig;
import model.DrawerItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Main screen: a navigation drawer of screens. Positions 0 and 1 are on air and up next, 2 prime
 * time, 3 late evening, 4 the channel grid, 5 the timeline, 6 favourites, 7 reminders, 8 settings,
 * 9 info, 10 privacy; 11 is the adapter's empty item. The "DrawerPositionWeb" extra opens its
 * position. Positions 0 to 5 show the chosen channel group, the first group at launch.
 */
public class MainActivity extends AppCompatActivity implements ChannelListFragment.ChannelListListener {

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Also read by showTitle, indexed by drawerPosition, so the string array needs an entry for
     * every position that shows a fragment.
     */
    private String[] drawerTitles;
    /**
     * The group given to positions 0 to 5. It comes from the first cached group or from saved
     * state, and the options menu changes it.
     */
    private String channelGroup;
    /**
     * The last position that showed a fragment; positions that only start an activity leave it
     * unchanged.
     */
    private int drawerPosition;
    /**
     * Created only on a fresh start, so it is null after recreation; onDestroy checks for that.
     */
    AdController adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get settings
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        boolean nightMode = SP.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);
        // The theme must be set before setContentView to take effect.
        if (nightMode) {
            setTheme(R.style.AppDarkTheme);
        }

        // The splash loads the channels; opened without them (e.g. from a push message in a new
        // process with nothing saved) the splash runs first, handed this intent's extras.
        ArrayList<String> groups = ChannelCache.getInstance(this).getGroups();
        // Both a null and an empty group list send the user to the splash.
        if (groups == null || groups.isEmpty()) {
            startActivity(new Intent(this, SplashActivity.class).putExtras(getIntent()));
            // finish and return skip all drawer setup, so drawerToggle stays null on this path;
            // onPostCreate checks for that.
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);

        // Titles and icons come from two parallel arrays.
        drawerTitles = getResources().getStringArray(R.array.nav_drawer_items);
        // A TypedArray must be recycled after use, which happens right after the loop.
        TypedArray drawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        ArrayList<DrawerItem> drawerItems = new ArrayList<>();
        for (int i = 0; i < drawerTitles.length; i++) {
            // 0 is the default when an icon entry is not a resource.
            drawerItems.add(new DrawerItem(drawerTitles[i], drawerIcons.getResourceId(i, 0)));
        }
        drawerIcons.recycle();

        drawerList.setAdapter(new DrawerMenuAdapter(this, drawerItems));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position goes straight to selectItem, so the order of the drawer arrays
                // must match its switch cases.
                selectItem(position);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // The toggle links the home button to the drawer; its icon is synced in onPostCreate and
        // on configuration changes.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        if (savedInstanceState == null) {
            // On a fresh start the first group is the default.
            channelGroup = groups.get(0);
            // A missing extra reads as 0, the on-air screen.
            selectItem(getIntent().getIntExtra("DrawerPositionWeb", 0));

            // Launch-time tasks
            adManager = new AdController();
            adManager.initAds(this);
            RateDialog.shouldShowRateDialog(this);
            AppUtils.clearStaleCache(this);
            AnalyticsTracker.logMarket();
            if (getIntent().getBooleanExtra("updateAvailable", false)) {
                Toast.makeText(this, getString(R.string.update_available), Toast.LENGTH_LONG).show();
            }
        } else {
            // The shown fragment is restored by the fragment manager.
            channelGroup = savedInstanceState.getString("gruppoCanali", groups.get(0));
            // A missing key reads as 0.
            drawerPosition = savedInstanceState.getInt("drawerPosition");
            // showTitle needs drawerTitles, filled above, and the restored drawerPosition.
            showTitle();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent that carries the extra changes the screen; other new intents keep the
        // current one.
        if (intent.hasExtra("DrawerPositionWeb")) {
            selectItem(intent.getIntExtra("DrawerPositionWeb", 0));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate's restore branch.
        outState.putString("gruppoCanali", channelGroup);
        outState.putInt("drawerPosition", drawerPosition);
    }

    /**
     * Opens the screen of a drawer position: positions 0 to 7 replace the content, 8 to 10 start
     * their activity, 11 (the empty item) does nothing.
     */
    private void selectItem(int position) {
        // Stays null for positions that start an activity and for unknown positions, which then
        // only close the drawer.
        Fragment fragment = null;
        switch (position) {
            case 0:
            case 1:
                // Positions 0 and 1 create the same fragment; for 1 the pager is switched
                // afterwards, below.
                fragment = InOndaFragment.newInstance(channelGroup);
                break;
            case 2:
                // Prime time is list type 1, late evening list type 5 of ProgrammeListBiz.
                fragment = SerataFragment.newInstance(channelGroup, 1);
                break;
            case 3:
                fragment = SerataFragment.newInstance(channelGroup, 5);
                break;
            case 4:
                fragment = ChannelListFragment.newInstance(channelGroup);
                break;
            case 5:
                // Today's date as yyyy-MM-dd in the device's time zone.
                fragment = TimelineFragment.newInstance(channelGroup, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                break;
            case 6:
                fragment = FavouritesFragment.newInstance();
                break;
            case 7:
                fragment = NotificationManagementFragment.newInstance();
                break;
            case 8:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case 9:
                startActivity(new Intent(this, InfoActivity.class));
                break;
            case 10:
                startActivity(new Intent(this, PrivacyActivity.class));
                break;
        }
        // The drawer closes on every choice, including those that start an activity.
        drawerLayout.closeDrawer(drawerList);
        if (fragment == null)
            return;

        // Updated only for fragment screens, so after opening settings the title still matches the
        // screen that is shown.
        drawerPosition = position;
        // replace without addToBackStack, so Back leaves the activity instead of returning to the
        // previous screen. commit runs the transaction later, not at once.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        // Keeps the drawer highlight on the row of the screen that is shown.
        drawerList.setItemChecked(position, true);
        showTitle();

        if (position == 1) {
            // InOndaFragment takes no page argument and sets up its pager once its view exists,
            // so up next is chosen after the transaction has run.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ViewPager pager = findViewById(R.id.pager);
                    // Null when the view does not exist yet or another screen has replaced it.
                    if (pager != null)
                        pager.setCurrentItem(1);
                }
            });
        }
    }

    /**
     * The drawer title of the shown screen, with the channel group under it for positions 0 to 5.
     */
    private void showTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // drawerTitles is indexed by position; for example, position 3 gives the fourth title.
            actionBar.setTitle(drawerTitles[drawerPosition]);
            // Positions above 5 are not group-based, so their subtitle is cleared.
            actionBar.setSubtitle(drawerPosition <= 5 ? channelGroup : null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // As in TimelineActivity: item ids are the group indexes, selection is matched by title.
        int i = 0;
        // Group i gets item id i. Resource ids such as R.id.menu_search are large values, so they
        // do not clash with these small indexes.
        for (String group : ChannelCache.getInstance(this).getGroups()) {
            menu.add(Menu.NONE, i, Menu.NONE, group);
            i++;
        }
        menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.menu_search)
                .setIcon(R.drawable.ic_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.menu_timeline, Menu.NONE, R.string.menu_timeline)
                .setIcon(R.drawable.ic_action_timeline).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens and closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.menu_search) {
            // Opens the activity's search UI.
            onSearchRequested();
            return true;
        }
        if (id == R.id.menu_timeline) {
            startActivity(new Intent(this, TimelineActivity.class));
            return true;
        }
        // A group reopens the shown group-based screen on that group; on the other screens it
        // applies when one of them is opened next.
        if (ChannelCache.getInstance(this).getGroups().contains(item.getTitle())) {
            // contains matches only String titles equal to a group, so the cast cannot fail.
            channelGroup = (String) item.getTitle();
            // Running selectItem again creates the fragment with the new group and updates the
            // subtitle.
            if (drawerPosition <= 5)
                selectItem(drawerPosition);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Null when onCreate finished early for the splash.
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must follow configuration changes to redraw its icon.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it leave the
        // activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Null after recreation, because ads are set up only on a fresh start.
        if (adManager != null)
            adManager.destroyAds();
        super.onDestroy();
    }

    /**
     * Prime time or late evening for a channel group: that evening's programmes loaded through
     * ProgrammeListBiz (list type 1 or 5), shown with ProgramListAdapter; a tap opens the detail.
     */
    public static class SerataFragment extends Fragment implements ProgrammeListBiz.ProgrammeLoadListener {
        /**
         * Created in onCreateView from the channel-hiding preferences as they are at that moment;
         * changed preferences apply the next time the view is created.
         */
        private ProgrammeListBiz loader;
        private ListView listView;
        private TextView errorText;
        private Button retryButton;
        private String channelGroup;
        private int listType;

        public static SerataFragment newInstance(String channelGroup, int listType) {
            SerataFragment fragment = new SerataFragment();
            Bundle args = new Bundle();
            args.putString("gruppoCanali", channelGroup);
            args.putInt("tipoLista", listType);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_programmi_per_giorno_page, container, false);
            // Arguments are read each time the view is created, so they survive the fragment
            // manager rebuilding the fragment.
            channelGroup = getArguments().getString("gruppoCanali");
            listType = getArguments().getInt("tipoLista");

            listView = rootView.findViewById(R.id.listview);
            errorText = rootView.findViewById(R.id.txtErroreConnessione);
            errorText.setVisibility(View.GONE);
            retryButton = rootView.findViewById(R.id.btnRiprova);
            retryButton.setVisibility(View.GONE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    load();
                }
            });

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            loader = new ProgrammeListBiz(getActivity(),
                    prefs.getBoolean("pref_key_hide_mediasetpremium", false),
                    prefs.getBoolean("pref_key_hide_sky", false),
                    prefs.getBoolean("pref_key_hide_primafila", false),
                    prefs.getBoolean("pref_key_hide_rsi", false));
            // The listener is set before the first load so no answer is missed.
            loader.setLoadListener(this);
            load();

            // Any list type other than 1 is logged as late evening.
            AnalyticsTracker.logMenu(listType == 1 ? "prima_serata" : "seconda_serata",
                    listType == 1 ? "Prima Serata" : "Seconda Serata");
            return rootView;
        }

        private void load() {
            // Disabled until onLoaded, so repeated taps do not start overlapping loads.
            retryButton.setEnabled(false);
            // Always today's date, in the device's time zone.
            loader.loadProgrammes(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), listType, channelGroup);
        }

        @Override
        public void onLoaded() {
            // The answer may arrive after the fragment has left the screen.
            if (getActivity() == null || getView() == null)
                return;
            // Re-enabled on every answer, whether it succeeded or failed.
            retryButton.setEnabled(true);
            if (loader.getError() != null) {
                errorText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
            } else {
                errorText.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                // The result is read back by channel group through the static getProgrammesForTab,
                // not from the loader instance.
                final ListaProgrammiTV programs = ProgrammeListBiz.getProgrammesForTab(channelGroup);
                listView.setAdapter(new ProgramListAdapter(getActivity(), programs));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tapped position and the whole list are passed on, so the detail
                        // opens on the tapped programme.
                        ProgrammaDettaglioActivity2.Companion.start(getActivity(), position, "", programs);
                    }
                });
            }
        }
    }
}
