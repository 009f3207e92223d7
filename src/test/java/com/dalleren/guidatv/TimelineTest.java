/*
 * Checks the EPG timeline by drawing it onto Recorder, a Canvas subclass that records each drawn
 * RectF with the text drawn in it. It also records the x of the now line and the first clip as the
 * programme area. Tests then tap at coordinates taken from the recording and read either the
 * started activity's Intent or the click listener's calls. The first two tests build
 * TimelineActivity on channels from ChannelCache; the last builds an EPG directly with fixed cells
 * and an inline adapter, so it does not need the backend.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.epg.EPG;
import com.dalleren.guidatv.se.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.ChannelCache;
import epgmodel.ChannelCell;
import epgmodel.ProgramCell;
import epgview.EpgAdapter;
import epgview.EpgClickListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The timeline grid of the first group, read from what it draws, and taps on it. */
public class TimelineTest extends BackendTest {

    /** Records each drawn rectangle with the label drawn in it, the red now line and the programme area (first clip). */
    static class Recorder extends Canvas {
        final List<RectF> rects = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        float nowX = -1;
        RectF grid;

        @Override
        public boolean clipRect(float l, float t, float r, float b) {
            // Only the first clip is kept; later clips do not replace it.
            if (grid == null) grid = new RectF(l, t, r, b);
            return super.clipRect(l, t, r, b);
        }

        @Override
        public void drawRect(RectF r, Paint p) {
            // Copied so that a later change to the passed RectF does not alter the record; the
            // label starts as null until text is drawn.
            rects.add(new RectF(r));
            labels.add(null);
        }

        @Override
        public void drawRect(float l, float t, float r, float b, Paint p) {
            // Every drawRect call with float coordinates is taken as the now line, and its x is
            // the midpoint of left and right.
            nowX = (l + r) / 2;
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint p) {
            // The text names the most recently recorded rectangle, so labels line up with rects by
            // index.
            labels.set(labels.size() - 1, text.subSequence(start, end).toString());
        }
    }

    /**
     * Reloads the channel cache and waits for its map; ReminderTest also calls this.
     */
    static void loadChannels() throws InterruptedException {
        ChannelCache cache = ChannelCache.getInstance(RuntimeEnvironment.getApplication());
        cache.reload();
        idleUntil(() -> cache.getChannelMap() != null);
    }

    static void tap(EPG epg, float x, float y) {
        long t = SystemClock.uptimeMillis();
        epg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up 50 ms after a down at the same point forms a tap.
        epg.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void gridShowsGroupAndTapsOpenProgrammeAndChannel() throws Exception {
        loadChannels();
        ChannelCache cache = ChannelCache.getInstance(RuntimeEnvironment.getApplication());
        TimelineActivity activity = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        EPG epg = activity.findViewById(R.id.epg);
        Recorder[] drawn = new Recorder[1];
        // Redraws on each check until the labels outnumber the first group's channels, which means
        // at least one programme cell beyond the channel cells has been labelled.
        idleUntil(() -> {
            drawn[0] = new Recorder();
            epg.draw(drawn[0]);
            return drawn[0].labels.size() > cache.getChannelsByGroup(cache.getGroups().get(0)).size();
        });
        Recorder rec = drawn[0];

        // Rows: the first group's channels, in order (channel cells are drawn from x = 1).
        List<String> names = new ArrayList<>();
        RectF firstChannel = null;
        for (int i = 0; i < rec.rects.size(); i++) {
            if (rec.rects.get(i).left == 1) {
                names.add(rec.labels.get(i));
                if (firstChannel == null) firstChannel = rec.rects.get(i);
            }
        }
        List<String> expected = new ArrayList<>();
        cache.getChannelsByGroup(cache.getGroups().get(0)).forEach(c -> expected.add(c.getName()));
        assertEquals(expected, names);

        // The cell drawn at the now line of the first row opens that programme, which airs now.
        float y = firstChannel.centerY();
        String title = null;
        for (int i = 0; i < rec.rects.size(); i++)
            if (rec.rects.get(i).left != 1 && rec.rects.get(i).contains(rec.nowX, y))
                title = rec.labels.get(i);
        // Taken before the tap; the opened programme's start and end must enclose this instant.
        long now = System.currentTimeMillis();
        tap(epg, rec.nowX, y);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgrammaDettaglioActivity2.class.getName(), detail.getComponent().getClassName());
        ListaProgrammiTV list = detail.getParcelableExtra("objProgrammi");
        // The detail page receives the whole list plus the index of the tapped programme.
        ProgrammaTV p = list.get(detail.getIntExtra("position", -1));
        assertEquals(title, p.getTitle());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertTrue(f.parse(p.getStartDate() + " " + p.getStartTime()).getTime() <= now
                && now < f.parse(p.getEndDate() + " " + p.getEndTime()).getTime());

        // A channel name opens that channel's schedule.
        tap(epg, firstChannel.centerX(), y);
        Intent schedule = shadowOf(activity).getNextStartedActivity();
        assertEquals(CanalePalinsestoActivity.class.getName(), schedule.getComponent().getClassName());
        // idCanale carries the channel's number, looked up by the first expected name.
        assertEquals(cache.getChannelByName(expected.get(0)).getNumber(), schedule.getIntExtra("idCanale", -1));
    }

    @Test
    public void opensInNightMode() throws Exception {
        loadChannels();
        // Night mode is stored before the activity is built, so the activity reads it at creation.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_night_mode", true).commit();
        TimelineActivity activity = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        assertEquals(ChannelCache.getInstance(activity).getGroups().get(0), activity.getActionBar().getTitle());
    }

    /** Over fixed cells, after a drag: each drawn programme opens at a point inside it; a gap and the time bar open nothing. */
    @Test
    public void tapResolvesToTheProgrammeDrawnThere() {
        // Times are relative to now: in the second row, C ends 5 minutes ago and D starts in 20
        // minutes, which leaves a gap between them.
        long now = System.currentTimeMillis(), min = 60000;
        ProgramCell[][] cells = {
                {new ProgramCell(1, "A", now - 60 * min, now + 10 * min), new ProgramCell(2, "B", now + 10 * min, now + 60 * min)},
                {new ProgramCell(3, "C", now - 60 * min, now - 5 * min), new ProgramCell(4, "D", now + 20 * min, now + 60 * min)}};
        EPG epg = new EPG(RuntimeEnvironment.getApplication());
        List<String> opened = new ArrayList<>();
        epg.setEPGClickListener(new EpgClickListener() {
            public void onProgramClick(int row, int column, ProgramCell p) { opened.add(p.getTitle()); }
            public void onChannelClick(int row, ChannelCell c) { opened.add(c.getName()); }
            public void onLoadMore() { }
        });
        epg.setAdapter(new EpgAdapter() {
            public int getChannelCount() { return 2; }
            public ChannelCell getChannel(int row) { return new ChannelCell(row, "ch" + row); }
            public int getProgramCount(int row) { return 2; }
            public ProgramCell getProgram(int row, int column) { return cells[row][column]; }
        });
        float d = epg.getResources().getDisplayMetrics().density;
        // Lays the view out at 400 by 100 dp, converted to pixels with the display density.
        epg.layout(0, 0, (int) (400 * d), (int) (100 * d));
        long t = SystemClock.uptimeMillis();
        // Points are in dp and scaled by density below; the drag moves 40 dp left and 40 dp up
        // from (200, 90) to (160, 50).
        float[][] drag = {{200, 90}, {190, 80}, {170, 60}, {160, 50}};
        for (int i = 0; i < drag.length; i++)
            epg.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 400, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, drag[i][0] * d, drag[i][1] * d, 0));

        Recorder rec = new Recorder();
        epg.draw(rec);
        RectF c = null, dd = null;
        List<String> drawn = new ArrayList<>();
        for (int i = 0; i < rec.rects.size(); i++) {
            RectF r = rec.rects.get(i);
            if (r.left == 1)
                continue;
            if ("C".equals(rec.labels.get(i))) c = r;
            if ("D".equals(rec.labels.get(i))) dd = r;
            drawn.add(rec.labels.get(i));
            RectF shown = new RectF(r);
            // Only the part of the cell inside the programme area is tapped, so a cell partly
            // scrolled out of view is still hit where it is drawn.
            shown.intersect(rec.grid);
            tap(epg, shown.centerX(), shown.centerY());
        }
        // Channel cells, at left 1, are skipped, so the taps open only programmes, in draw order
        // A, B, C, D.
        assertEquals(Arrays.asList("A", "B", "C", "D"), drawn);
        assertEquals(drawn, opened);
        // Taps the middle of the gap between C and D near the bottom of that row, then the top of
        // the view at y=2; the list staying unchanged shows that neither tap opened anything.
        tap(epg, (c.right + dd.left) / 2, c.bottom - 2);
        tap(epg, epg.getWidth() / 2f, 2);
        assertEquals(drawn, opened);
    }
}
