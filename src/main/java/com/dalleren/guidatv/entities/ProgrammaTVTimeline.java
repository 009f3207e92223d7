/*
 * Carries one grid programme as an immutable Parcelable: channel number, start and end times,
 * title, id, type and genre. The Parcel constructor reads the seven values in the order
 * writeToParcel writes them and passes them to the main constructor, so any field change must take
 * the same slot in both places.
 */
package com.dalleren.guidatv.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One programme of the timeline grid: the seven fields ListaProgrammiTVTimeline parcels.
 */
public class ProgrammaTVTimeline implements Parcelable {

    private int channelNumber;
    /**
     * Written and read with writeLong and readLong, so the full 64-bit value survives parcelling.
     */
    private long startTime;
    private long endTime;
    private String title;
    private int programId;
    private String type;
    private String genre;

    public ProgrammaTVTimeline(int channelNumber, long startTime, long endTime, String title,
                               int programId, String type, String genre) {
        this.channelNumber = channelNumber;
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.programId = programId;
        this.type = type;
        this.genre = genre;
    }

    /**
     * Arguments are evaluated left to right, so the reads follow the order writeToParcel used.
     */
    protected ProgrammaTVTimeline(Parcel in) {
        this(in.readInt(), in.readLong(), in.readLong(), in.readString(), in.readInt(),
                in.readString(), in.readString());
    }

    /**
     * There are no setters, so the values given at construction never change.
     */
    public int getChannelNumber() {
        return channelNumber;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getTitle() {
        return title;
    }

    public int getProgramId() {
        return programId;
    }

    public String getType() {
        return type;
    }

    public String getGenre() {
        return genre;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(channelNumber);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(title);
        dest.writeInt(programId);
        dest.writeString(type);
        dest.writeString(genre);
    }

    /**
     * The name CREATOR is required: Android finds this field by it to rebuild instances from a
     * parcel.
     */
    public static final Creator<ProgrammaTVTimeline> CREATOR = new Creator<ProgrammaTVTimeline>() {
        @Override
        public ProgrammaTVTimeline createFromParcel(Parcel in) {
            return new ProgrammaTVTimeline(in);
        }

        @Override
        public ProgrammaTVTimeline[] newArray(int size) {
            return new ProgrammaTVTimeline[size];
        }
    };
}
