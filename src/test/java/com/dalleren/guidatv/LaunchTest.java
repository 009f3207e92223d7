package com.dalleren.guidatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dalleren.guidatv.se.R;

import app.util.ChannelCache;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: splash, channels from the backend, then the main screen (the README's start command). */
public class LaunchTest extends BackendTest {

    @Test
    public void splashLoadsChannelsAndOpensMainScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        System.out.println("== SplashActivity\n" + screenText(splash));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // On air: one row per channel of the first group.
        int channels = ChannelCache.getInstance(main).getChannelsByGroup("Nationella").size();
        idleUntil(() -> {
            ListView list = main.findViewById(R.id.listview);
            return list != null && list.getCount() == channels;
        });
        String shown = screenText(main);
        System.out.println("== MainActivity\n" + shown);
        assertTrue(shown, shown.contains("Nationella"));
    }
}
