package com.dalleren.guidatv.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * List of programs, each parcelled inline as 28 fields in a fixed order.
 */
public class ListaProgrammiTV extends ArrayList<ProgrammaTV> implements Parcelable {

    public ListaProgrammiTV() {
    }

    private void readFromParcel(Parcel in) {
        this.clear();

        int len = in.readInt();
        for (int i = 0; i < len; i++) {
            // Arguments are evaluated left to right, so the reads happen in write order. Each read
            // must have the type written at that position (int, String or float). The ProgrammaTV
            // constructor's parameter order must follow the same sequence.
            ProgrammaTV programmaTV = new ProgrammaTV(in.readInt(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readInt(), in.readString().charAt(0), in.readInt(),
                    in.readInt(), in.readString(), in.readString(), in.readFloat(), in.readString(), in.readString(),
                    in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readFloat(), in.readString()) ;

            this.add(programmaTV);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int len = this.size();
        // The count is written first so the reader knows how many records follow; an empty list
        // writes only 0.
        dest.writeInt(len);
        for (int i = 0; i < len; i++) {
            ProgrammaTV programmaTV = this.get(i);
            dest.writeInt(programmaTV.getId());
            dest.writeString(programmaTV.getTitle());
            dest.writeString(programmaTV.getChannelName());
            dest.writeString(programmaTV.getStartTime());
            dest.writeString(programmaTV.getEndTime());
            dest.writeString(programmaTV.getGenre());
            dest.writeString(programmaTV.getDescription());
            dest.writeString(programmaTV.getImageUrl());
            dest.writeString(programmaTV.getDuration());
            dest.writeString(programmaTV.getDate());
            dest.writeString(programmaTV.getChannelCode());
            dest.writeInt(programmaTV.getChannelNumber());
            // The char is written as a String; readFromParcel reads it back with charAt(0), so
            // both sides must change together.
            dest.writeString(Character.toString(programmaTV.getTypeCode()));
            dest.writeInt(programmaTV.getSeason());
            dest.writeInt(programmaTV.getYear());
            dest.writeString(programmaTV.getDirector());
            dest.writeString(programmaTV.getCast());
            // Rating and progress are the only floats, and readFromParcel must read them with
            // readFloat at the same positions.
            dest.writeFloat(programmaTV.getRating());
            dest.writeString(programmaTV.getCountry());
            dest.writeString(programmaTV.getCategory());
            dest.writeInt(programmaTV.getEpisode());
            dest.writeString(programmaTV.getEpisodeTitle());
            dest.writeString(programmaTV.getLink());
            dest.writeString(programmaTV.getLogoUrl());
            dest.writeString(programmaTV.getLanguage());
            dest.writeString(programmaTV.getParentalRating());
            dest.writeFloat(programmaTV.getProgress());
            dest.writeString(programmaTV.getNotes());
        }
    }

    protected ListaProgrammiTV(Parcel in) {
        this();
        readFromParcel(in);
    }

    public static final Creator<ListaProgrammiTV> CREATOR = new Creator<ListaProgrammiTV>() {
        @Override
        public ListaProgrammiTV createFromParcel(Parcel in) {
            return new ListaProgrammiTV(in);
        }

        @Override
        public ListaProgrammiTV[] newArray(int size) {
            return new ListaProgrammiTV[size];
        }
    };
}
