/*
 * Tests the main screen's channel grid against the stub backend. The first test opens the splash
 * and waits for it to start the main screen on a chosen drawer group. It then checks the grid's
 * labels and logo files, the schedule intent that a tap starts, and the coloured name-only cell
 * shown when remote config disallows logos. The second test drives ChannelLogoCache directly: a
 * placeholder first, then a download into the night-mode folder, reuse from disk while the backend
 * is down, and a clear that removes only the logo.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalleren.guidatv.entities.ListaCanali;
import com.dalleren.guidatv.se.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.util.ChannelCache;
import app.util.ChannelLogoCache;
import config.AppConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The channel grid of the main screen, and the logo cache under it. */
public class ChannelGridTest extends BackendTest {

    /** Splash (which loads the channels), then the main screen at that drawer position. */
    static MainActivity openMain(int drawerPosition) throws Exception {
        // setup() runs the activity through create, start and resume. The splash then loads the
        // channels asynchronously.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // Reuses the intent the splash started and adds the drawer position, so the main screen
        // opens as the splash would have launched it, but on the chosen group.
        Intent next = shadowOf(splash).getNextStartedActivity().putExtra("DrawerPositionWeb", drawerPosition);
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void gridShowsGroupWithLogosNumbersOrColouredNamesAndTapOpensSchedule() throws Exception {
        MainActivity main = openMain(4);
        ListaCanali channels = ChannelCache.getInstance(main).getChannelsByGroup("Fri tv");
        File logos = main.getDir("loghiCanaliDir", Context.MODE_PRIVATE);
        // Waits until the grid has one cell per channel of the group and every logo file is on
        // disk, so that the screen text below is stable.
        idleUntil(() -> {
            GridView g = main.findViewById(R.id.gridview);
            return g != null && g.getCount() == channels.size()
                    && channels.stream().allMatch(c -> new File(logos, "icona_canale_" + c.getNumber() + ".png").exists());
        });
        String shown = screenText(main);
        System.out.println("== Channel grid\n" + shown);
        // The expected text requires the cells in this order, with each channel's number line
        // directly after its name.
        assertTrue(shown, shown.contains("SVT1\n1, 101\nSVT2\n2, 102\nTV4\n4\nKanal 5\n5\n"));
        GridView grid = main.findViewById(R.id.gridview);

        // Clicks the third cell, at adapter position 2.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        Intent schedule = shadowOf(main).getNextStartedActivity();
        assertEquals(CanalePalinsestoActivity.class.getName(), schedule.getComponent().getClassName());
        // The schedule intent carries the channel id (3), not the grid position (2).
        assertEquals(3, schedule.getIntExtra("idCanale", -1));

        // Logos not allowed for this app code: the name in the channel's colour ("D7263D"), no logo.
        Field field = FirebaseRemoteConfig.class.getDeclaredField("values");
        field.setAccessible(true);
        Map<String, String> config = (Map<String, String>) field.get(FirebaseRemoteConfig.getInstance());
        config.put("se_nolog_st", "1|" + AppConfig.appCode);
        config.put("se_nolog_d", "-1");
        try {
            // Passing a null convertView makes the adapter build a new cell, so the cell reflects
            // the changed config rather than the one already on screen.
            View cell = grid.getAdapter().getView(2, null, grid);
            assertEquals(0xFFD7263D, ((TextView) cell.findViewById(R.id.grid_item_label)).getCurrentTextColor());
            assertEquals(View.GONE, cell.findViewById(R.id.grid_item_image).getVisibility());
        } finally {
            // Restores the settings in finally, so later tests see logos again even if an
            // assertion above fails.
            config.put("se_nolog_st", "");
            config.put("se_nolog_d", "0");
        }
    }

    @Test
    public void logoCacheDownloadsOncePerModeReusesFromDiskAndClears() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With the night-mode flag set to true, the cache writes into this folder rather than into
        // the day folder.
        File night = app.getDir("loghiCanaliNightModeDir", Context.MODE_PRIVATE);
        File logo = new File(night, "icona_canale_2.png"), other = new File(night, "other.png");
        ImageView view = new ImageView(app);
        new ChannelLogoCache(app, true).showChannelIcon(view, 2);
        // Before the download finishes, the view shows the app icon resource as a placeholder.
        assertEquals(R.drawable.ic_guidatv, shadowOf(view.getDrawable()).getCreatedFromResId());
        // The file appears only once the downloaded logo has been written.
        idleUntil(logo::exists);
        // The backend's logo (96 px) is shown and kept in night mode's own folder only.
        assertEquals(96, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        // The same file name must not appear in the day-mode folder.
        assertFalse(new File(app.getDir("loghiCanaliDir", Context.MODE_PRIVATE), logo.getName()).exists());

        // With the backend down, any network request would fail, so the 96-pixel bitmaps below can
        // only come from the disk copy.
        backend.stop();
        try {
            ImageView again = new ImageView(app);
            new ChannelLogoCache(app, true).showChannelIcon(again, 2);
            assertEquals(96, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());
            // getChannelIcon returns the bitmap directly rather than filling in a view.
            assertEquals(96, new ChannelLogoCache(app, true).getChannelIcon(2).getWidth());
        } finally {
            // Restarting in finally keeps a backend running for later tests. It replaces the
            // static backend field.
            startBackend();
        }

        // A file in the same folder that is not named like a channel logo.
        assertTrue(other.createNewFile());
        new ChannelLogoCache(app, true).clearCache();
        assertFalse(logo.exists());
        // clearCache removed the logo but kept the file with the other name.
        assertTrue(other.exists());
    }
}
