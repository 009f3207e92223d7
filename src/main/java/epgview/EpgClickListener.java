/*
 * Receives the grid's taps along with the tapped row, column and cell, using EpgAdapter's indexes,
 * plus a signal when scrolling reaches the end.
 */
package epgview;

import epgmodel.ChannelCell;
import epgmodel.ProgramCell;

/**
 * Taps on the timeline grid, and its scroll reaching the end of the time axis.
 */
public interface EpgClickListener {

    void onProgramClick(int row, int column, ProgramCell programCell);

    void onChannelClick(int row, ChannelCell channelCell);

    /** The grid was scrolled to its right edge. */
    void onLoadMore();
}
