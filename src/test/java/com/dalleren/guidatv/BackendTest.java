/*
 * Starts one stub backend per test class on the port that the app's remote-config defaults point
 * at, so the app's own URLs reach it unchanged. Before and after every test it clears the static
 * singletons that would otherwise carry over between tests. It also gives subclasses two helpers:
 * one dumps the visible screen text, and one pumps the main looper until an asynchronous answer
 * has arrived. Tests that stop the backend must call startBackend again, because later tests share
 * the same static field.
 */
package com.dalleren.guidatv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.guide.ui.CacheManager;
import app.util.ChannelCache;
import app.util.FavoriteChannels;
import stubbackend.StubBackend;

/** Base of the tests that run the app against the stub backend at the remote-config address. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    /**
     * Shared by every test in the class. A test that stops it and calls startBackend replaces it,
     * and stopBackend stops whichever instance is current at the end.
     */
    protected static StubBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The port of the server address in the app's remote-config defaults.
        String defaults = new String(Files.readAllBytes(Paths.get("src/main/res/xml/remote_config_defaults.xml")));
        Matcher port = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/").matcher(defaults);
        port.find();
        backend = StubBackend.start(Integer.parseInt(port.group(1)));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** The app's singletons outlive a test in Robolectric's sandbox: start and leave each test without them. */
    @Before
    @After
    public void forgetSingletons() throws Exception {
        // Each class is expected to keep its singleton in a static field named "instance".
        // getDeclaredField throws if the field is absent. Tests also call this in the middle of a
        // test, so that the next getInstance starts over as it would after a restart.
        for (Class<?> c : new Class<?>[]{ChannelCache.class, FavoriteChannels.class, CacheManager.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            // The target is null because the field is static.
            instance.set(null, null);
        }
    }

    /** The action bar's title and subtitle, then the texts of the visible text views, in layout order. */
    protected static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        // Only AppCompat activities have a support action bar. For any other activity the header
        // line is left out.
        ActionBar bar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        if (bar != null)
            out.append(bar.getTitle()).append(" | ").append(bar.getSubtitle()).append('\n');
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return;
        // Empty texts are skipped so that blank labels add no lines. Every text ends in a newline,
        // which lets tests match runs such as "name\nnumber\n".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Idles the main looper (where Volley delivers) until the condition holds or 10 s pass. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall-clock time, because the network work happens on real threads
        // outside the looper.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs every task now queued on the main looper, then checks the condition after each
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // The short pause gives the backend and the network threads time to produce an answer
            // between passes.
            Thread.sleep(20);
        }
        // Throwing an AssertionError turns a missing answer into a test failure instead of a hang.
        throw new AssertionError("timed out waiting for the backend's answer");
    }
}
