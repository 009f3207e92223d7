/*
 * The grid asks through these methods for the row count, each row's header, and each row's
 * programmes by column index.
 */
package epgview;

import epgmodel.ChannelCell;
import epgmodel.ProgramCell;

/**
 * What the timeline grid draws: channels as rows, each with its programmes sorted by start.
 */
public interface EpgAdapter {

    int getChannelCount();

    ChannelCell getChannel(int row);

    int getProgramCount(int row);

    ProgramCell getProgram(int row, int column);
}
