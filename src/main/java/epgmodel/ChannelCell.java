/*
 * Holds one grid row's channel as its number and display name. EpgDataAdapter matches timeline
 * entries to rows by that number.
 */
package epgmodel;

/**
 * A row header of the timeline grid: one channel.
 */
public class ChannelCell {

    private final int channelId;
    private final String name;

    public ChannelCell(int channelId, String name) {
        this.channelId = channelId;
        this.name = name;
    }

    /** The channel number (Canale.getNumber()), the id the schedule screens take. */
    public int getChannelId() {
        return channelId;
    }

    public String getName() {
        return name;
    }
}
