/*
 * Maps channel ids to channels; LinkedHashMap keeps insertion order, so iteration follows the
 * order the channels were loaded.
 */
package model;

import com.dalleren.guidatv.entities.Canale;

import java.util.LinkedHashMap;

/**
 * The loaded channels by channel id, in the backend's order. Serializable, as ChannelCache saves
 * it to a file.
 */
public class ChannelIdSet extends LinkedHashMap<Integer, Canale> {
    private static final long serialVersionUID = 1L;
}
