/*
 * Callback pair for taps and long presses on rows; each call carries the row's view and its
 * adapter position.
 */
package app.guide.ui;

import android.view.View;

/**
 * Tap and long press on a RecyclerView row, as SwipeClickListener reports them.
 */
public interface ItemClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
