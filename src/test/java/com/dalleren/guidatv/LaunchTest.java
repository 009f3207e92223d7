/*
 * Tests the start of the app. The splash loads the channels from the stub backend and starts the
 * main screen, whose on-air list must show the first group's channels. A saved channel file cut
 * short must be loaded again without leaving the cache stuck. A connection error must show a retry
 * dialog that leads on once the backend is back, and a push-style extra must make the main screen
 * announce an update.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.dalleren.guidatv.se.R;

import app.util.ChannelCache;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: splash, channels from the backend, then the main screen (the README's start command). */
public class LaunchTest extends BackendTest {

    @Test
    public void splashLoadsChannelsAndOpensMainScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // The splash must start the main screen and nothing else.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        System.out.println("== SplashActivity\n" + screenText(splash));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // On air: one row per channel of the first group.
        String group = ChannelCache.getInstance(main).getGroups().get(0);
        int channels = ChannelCache.getInstance(main).getChannelsByGroup(group).size();
        idleUntil(() -> {
            ListView list = main.findViewById(R.id.listview);
            return list != null && list.getCount() == channels;
        });
        String shown = screenText(main);
        System.out.println("== MainActivity\n" + shown);
        assertTrue(shown, shown.contains(group));
    }

    @Test
    public void truncatedSavedChannelsAreFetchedAgain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // The saved channels, then the groups cut short: the next start reads no half state.
        Path saved = splash.getFileStreamPath("stateCanali").toPath();
        byte[] bytes = Files.readAllBytes(saved);
        // Drops the last 8 bytes, cutting the saved data short.
        Files.write(saved, Arrays.copyOf(bytes, bytes.length - 8));
        // Forgets the cache so that getInstance reads the damaged file instead of the state
        // already in memory.
        forgetSingletons();
        ChannelCache cache = ChannelCache.getInstance(RuntimeEnvironment.getApplication());
        // A no-op listener is set before refresh; the test watches only getGroups.
        cache.setListener(() -> { });
        cache.refresh();
        // The test passes once groups are available again. If they never are, idleUntil's timeout
        // fails the test.
        idleUntil(() -> cache.getGroups() != null);
    }

    @Test
    public void retryAfterConnectionErrorOpensMainScreen() throws Exception {
        // The backend is stopped before the splash is created, so its first load fails.
        backend.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.errore_connessione), shadowOf(dialog).getMessage());
        // Nothing is started while the error is shown.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The backend is restarted before Retry is pressed, so the second load succeeds.
        startBackend();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateFromPushMessageIsAnnouncedOnMainScreen() throws Exception {
        // A push message's data come as extras; key and value match ignoring case.
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("Action", "UPDATE");
        // The splash is started with the push data as its intent extras.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // The main screen's setup comes before this check, so the update toast has been shown by
        // then.
        assertEquals(splash.getString(R.string.update_available), ShadowToast.getTextOfLatestToast());
    }
}
