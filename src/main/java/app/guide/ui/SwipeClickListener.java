/*
 * Turns touches on RecyclerView rows into item click and long-click callbacks. Each intercepted
 * event goes to a GestureDetector. A completed single tap makes onTouchEvent return true, which
 * triggers onItemClick for the child under the finger. A long press is reported from the
 * detector's onLongPress callback. The listener never intercepts, so scrolling and swipe handling
 * still get every event.
 */
package app.guide.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Listener for click and long click on list items
 */
public class SwipeClickListener implements RecyclerView.OnItemTouchListener {
    private ItemClickListener listener;
    private GestureDetector gestureDetector;

    public SwipeClickListener(final Context context, final RecyclerView recyclerView, final ItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true marks a completed tap, which is the condition
                // onInterceptTouchEvent checks.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The row is found from the press coordinates; a long press between rows reports
                // nothing.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if(child != null && listener != null){
                    listener.onItemLongClick(child,recyclerView.getChildPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector is fed only while a row is under the touch and a listener is set, because
        // the && stops evaluation early.
        if(child != null && listener != null && gestureDetector.onTouchEvent(e)){
            listener.onItemClick(child,rv.getChildPosition(child));
        }
        // Always false: this listener only watches events and never takes them from the
        // RecyclerView.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
}
