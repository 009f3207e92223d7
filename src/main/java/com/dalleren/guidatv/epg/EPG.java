/*
 * Custom View that draws the adapter's channels and programmes on one pixel grid and scrolls it by
 * hand instead of by View scrolling. refresh scans every programme to fix the ends of the time
 * axis, then applyScroll and moveTo clamp the offsets to the content size. xAt and timeAt convert
 * between screen x and time; onDraw draws with them and cellAt hit-tests with them. Gestures feed
 * moveTo directly, or through the Scroller for flings, whose steps computeScroll applies on each
 * frame.
 */
package com.dalleren.guidatv.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.text.SimpleDateFormat;
import java.util.Date;

import epgmodel.ProgramCell;
import epgview.EpgAdapter;
import epgview.EpgClickListener;

/**
 * Timeline grid: the adapter's channels as rows, their programmes as cells along a time axis
 * (a time bar on top, the channel names on the left). Scrolls both ways; taps go to the listener,
 * and reaching the right edge calls its onLoadMore.
 */
public class EPG extends View {

    /**
     * Times are in milliseconds, since they are compared with System.currentTimeMillis and
     * formatted through Date.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HALF_HOUR = 30 * MINUTE;
    /**
     * ARGB colours: COLOR_NOW fills the programme on air at the current time, COLOR_LINE the now
     * marker, COLOR_TIME the half-hour labels.
     */
    private static final int COLOR_PROGRAM = 0xFF3F51B5;
    private static final int COLOR_NOW = 0xFF5C6BC0;
    private static final int COLOR_CHANNEL = 0xFF283593;
    private static final int COLOR_LINE = 0xFFFF5252;
    private static final int COLOR_TIME = 0xFF9E9E9E;

    /**
     * Pixel sizes fixed in the constructor from screen density; pxPerMinute scales the whole time
     * axis.
     */
    private final float channelWidth, rowHeight, timeBarHeight, pxPerMinute, padding;
    private final Paint fill = new Paint();
    /**
     * One paint serves both the cell labels and the time labels, so its colour is set again before
     * each kind of text.
     */
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private final Scroller scroller;
    private final GestureDetector gestures;

    private EpgAdapter adapter;
    private EpgClickListener listener;
    /**
     * refresh aligns startTime to a half hour; both are 0 when the adapter has no programmes.
     */
    private long startTime, endTime;    // ends of the time axis
    private float offsetX, offsetY;     // scroll position
    /**
     * Set while resting at the right edge, so onLoadMore fires once per arrival and not on every
     * move.
     */
    private boolean edgeReached;
    /**
     * Scrolling to now needs the view width, so it waits here until the view has been laid out.
     */
    private boolean scrollToNowPending;

    public EPG(Context context) {
        this(context, null);
    }

    public EPG(Context context, AttributeSet attrs) {
        super(context, attrs);
        // For example, at density 2 a channel column is 192 px and one minute is 8 px.
        float d = getResources().getDisplayMetrics().density;
        channelWidth = 96 * d;
        rowHeight = 56 * d;
        timeBarHeight = 32 * d;
        pxPerMinute = 4 * d;
        padding = 6 * d;
        text.setTextSize(14 * d);
        scroller = new Scroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops any running fling; returning true is what makes the detector go on to
                // report scrolls, flings and taps.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return tap(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is positive when the finger moves left, so the offset grows and later times
                // come into view.
                moveTo(offsetX + dx, offsetY + dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Velocities are negated because the offset moves against the finger; the fling
                // stays inside the same bounds moveTo enforces.
                scroller.fling((int) offsetX, (int) offsetY, (int) -vx, (int) -vy, 0, maxScrollX(), 0, maxScrollY());
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    public void setEPGClickListener(EpgClickListener listener) {
        this.listener = listener;
    }

    public void setAdapter(EpgAdapter adapter) {
        this.adapter = adapter;
        // Passes false, so a new adapter always opens at the current time on the top row.
        refresh(false);
    }

    /**
     * Re-reads the adapter and redraws. With keepPosition false the grid scrolls to now, top row.
     */
    public void refresh(boolean keepPosition) {
        // With no adapter or no programmes the loops leave start above end, which the check below
        // turns into a zero-length axis.
        startTime = Long.MAX_VALUE;
        endTime = 0;
        for (int row = 0; adapter != null && row < adapter.getChannelCount(); row++) {
            for (int col = 0; col < adapter.getProgramCount(row); col++) {
                startTime = Math.min(startTime, adapter.getProgram(row, col).getStartTime());
                endTime = Math.max(endTime, adapter.getProgram(row, col).getEndTime());
            }
        }
        if (startTime > endTime)
            startTime = endTime = 0;
        // Rounds down to a multiple of 30 minutes since the epoch, for example 20:47 UTC becomes
        // 20:30, so the half-hour labels fall on the axis start.
        startTime -= startTime % HALF_HOUR;
        if (!keepPosition)
            scrollToNowPending = true;
        // Clamps the old offsets to the new content size, or performs a pending scroll to now.
        applyScroll();
        invalidate();
    }

    /**
     * What is drawn at view point (x, y): {row, column} of a programme, {row, -1} of a channel
     * name, null for the time bar or an empty spot.
     */
    public int[] cellAt(float x, float y) {
        if (adapter == null || y < timeBarHeight)
            return null;
        // With density 1 (bar 32, rows 56), y = 100 and offsetY = 0 give 68 / 56, which is row 1;
        // y is at least timeBarHeight and offsetY at least 0, so the row is never negative.
        int row = (int) ((y - timeBarHeight + offsetY) / rowHeight);
        if (row >= adapter.getChannelCount())
            return null;
        if (x < channelWidth)
            return new int[]{row, -1};
        // Linear scan of the row; the end time is exclusive, so at a boundary the programme that
        // starts there wins.
        long time = timeAt(x);
        for (int col = 0; col < adapter.getProgramCount(row); col++) {
            ProgramCell p = adapter.getProgram(row, col);
            if (p.getStartTime() <= time && time < p.getEndTime())
                return new int[]{row, col};
        }
        return null;
    }

    private boolean tap(float x, float y) {
        int[] cell = cellAt(x, y);
        if (cell == null || listener == null)
            return false;
        // A negative column means the tap landed on the channel name column.
        if (cell[1] < 0)
            listener.onChannelClick(cell[0], adapter.getChannel(cell[0]));
        else
            listener.onProgramClick(cell[0], cell[1], adapter.getProgram(cell[0], cell[1]));
        return true;
    }

    private float xAt(long time) {
        // With density 1, startTime 20:00 and offsetX 0, a 21:30 programme starts at 96 + 90 × 4 =
        // 456 px.
        return channelWidth - offsetX + (time - startTime) / (float) MINUTE * pxPerMinute;
    }

    private long timeAt(float x) {
        // Inverse of xAt: the pixel distance into the time area divided by pxPerMinute, converted
        // back to milliseconds.
        return startTime + (long) ((x - channelWidth + offsetX) / pxPerMinute * MINUTE);
    }

    private int maxScrollX() {
        // Content width minus view width, never below 0: a 3-hour axis at density 1 is 720 + 96 =
        // 816 px, so a 400 px view can scroll 416 px.
        return Math.max(0, (int) ((endTime - startTime) / (float) MINUTE * pxPerMinute + channelWidth) - getWidth());
    }

    private int maxScrollY() {
        int rows = adapter == null ? 0 : adapter.getChannelCount();
        return Math.max(0, (int) (rows * rowHeight + timeBarHeight) - getHeight());
    }

    private void applyScroll() {
        // Before layout the width is 0 and the bounds are meaningless; onSizeChanged calls this
        // again.
        if (getWidth() == 0)
            return;     // onSizeChanged applies it
        if (scrollToNowPending) {
            scrollToNowPending = false;
            // Puts now a quarter of the way into the time area: with width 496 and column 96, the
            // now line lands at x = 196 and the top row is shown.
            moveTo(xAt(System.currentTimeMillis()) + offsetX - channelWidth - (getWidth() - channelWidth) / 4, 0);
        } else {
            moveTo(offsetX, offsetY);
        }
    }

    /** Scrolls to (x, y) within bounds; calls onLoadMore once each time the right edge is reached. */
    private void moveTo(float x, float y) {
        int maxX = maxScrollX();
        offsetX = Math.max(0, Math.min(x, maxX));
        offsetY = Math.max(0, Math.min(y, maxScrollY()));
        invalidate();
        // When nothing scrolls horizontally (maxX 0) onLoadMore never fires; leaving the edge
        // re-arms it.
        if (maxX == 0 || offsetX < maxX) {
            edgeReached = false;
        } else if (!edgeReached) {
            edgeReached = true;
            if (listener != null)
                listener.onLoadMore();
        }
    }

    @Override
    public void computeScroll() {
        // Called on each frame while a fling runs; each step goes through moveTo, so it is clamped
        // and can trigger onLoadMore.
        if (scroller.computeScrollOffset()) {
            moveTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to the default handling only when the detector did not consume the event.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first non-zero size is when a deferred scroll to now can run.
        applyScroll();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null)
            return;
        long now = System.currentTimeMillis();
        // Only rows overlapping the viewport are drawn; a partly visible bottom row is included.
        int first = (int) (offsetY / rowHeight);
        int last = Math.min(adapter.getChannelCount() - 1, (int) ((offsetY + getHeight()) / rowHeight));

        canvas.save();
        // Clipping keeps programme cells and the now line from painting over the channel column
        // and the time bar.
        canvas.clipRect(channelWidth, timeBarHeight, getWidth(), getHeight());
        for (int row = first; row <= last; row++) {
            float top = timeBarHeight + row * rowHeight - offsetY;
            for (int col = 0; col < adapter.getProgramCount(row); col++) {
                ProgramCell p = adapter.getProgram(row, col);
                float left = xAt(p.getStartTime()), right = xAt(p.getEndTime());
                // Skips cells lying wholly left of the time area or right of the view.
                if (right < channelWidth || left > getWidth())
                    continue;
                fill.setColor(p.getStartTime() <= now && now < p.getEndTime() ? COLOR_NOW : COLOR_PROGRAM);
                drawCell(canvas, left, top, right, p.getTitle());
            }
        }
        fill.setColor(COLOR_LINE);
        float nowX = xAt(now);
        // A 2 px wide marker at the current time, drawn after the cells so it sits on top.
        canvas.drawRect(nowX - 1, timeBarHeight, nowX + 1, getHeight(), fill);
        canvas.restore();

        canvas.save();
        // Channel names scroll vertically with the rows but stay fixed horizontally.
        canvas.clipRect(0, timeBarHeight, channelWidth, getHeight());
        for (int row = first; row <= last; row++) {
            fill.setColor(COLOR_CHANNEL);
            drawCell(canvas, 0, timeBarHeight + row * rowHeight - offsetY, channelWidth,
                    adapter.getChannel(row).getName());
        }
        canvas.restore();

        canvas.save();
        // Time labels scroll horizontally only and are clipped to the bar right of the channel
        // column.
        canvas.clipRect(channelWidth, 0, getWidth(), timeBarHeight);
        text.setColor(COLOR_TIME);
        // One label per half hour from the aligned startTime, formatted in the device's default
        // time zone.
        for (long t = startTime; t < endTime; t += HALF_HOUR) {
            canvas.drawText(timeFormat.format(new Date(t)), xAt(t) + padding, timeBarHeight - padding, text);
        }
        canvas.restore();
    }

    private void drawCell(Canvas canvas, float left, float top, float right, String label) {
        // The 1 px inset on each side leaves a visible gap between neighbouring cells.
        rect.set(left + 1, top + 1, right - 1, top + rowHeight - 1);
        canvas.drawRect(rect, fill);
        float width = right - left - 2 * padding;
        // Cells narrower than twice the padding get colour but no text.
        if (label == null || width <= 0)
            return;
        text.setColor(Color.WHITE);
        CharSequence shown = TextUtils.ellipsize(label, text, width, TextUtils.TruncateAt.END);
        canvas.drawText(shown, 0, shown.length(), left + padding,
                top + rowHeight / 2 - (text.descent() + text.ascent()) / 2, text);
    }
}
