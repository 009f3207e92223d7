/*
 * Program list that parcels itself as a count, then each program's values written inline through
 * its getters and read straight back into ProgrammaTV's constructor. The reader and writer share
 * no field names, so the two sequences and the constructor's parameter order must change together.
 */
package com.dalleren.guidatv.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * List of programs, each parcelled inline as 29 fields in a fixed order.
 */
public class ListaProgrammiTV extends ArrayList<ProgrammaTV> implements Parcelable {

    public ListaProgrammiTV() {
    }

    private void readFromParcel(Parcel in) {
        this.clear();

        // The count written first bounds the loop: a list of 3 programs reads 3 groups, and a
        // count of 0 yields an empty list.
        int len = in.readInt();
        for (int i = 0; i < len; i++) {
            // Arguments are evaluated left to right, so each read takes the value written at the
            // same position; the floats are in the 17th and 26th places, matching the two
            // writeFloat calls.
            ProgrammaTV programmaTV = new ProgrammaTV(in.readInt(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString().charAt(0), in.readInt(), in.readInt(),
                    in.readString(), in.readInt(), in.readFloat(), in.readString(), in.readString(), in.readInt(),
                    in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readFloat(), in.readString(), in.readString(), in.readInt()) ;

            this.add(programmaTV);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so readFromParcel knows how many groups follow; an empty list
        // writes only 0.
        int len = this.size();
        dest.writeInt(len);
        for (int i = 0; i < len; i++) {
            ProgrammaTV programmaTV = this.get(i);
            dest.writeInt(programmaTV.getChannelId());
            dest.writeString(programmaTV.getTitle());
            dest.writeString(programmaTV.getStartDate());
            dest.writeString(programmaTV.getStartTime());
            dest.writeString(programmaTV.getEndDate());
            dest.writeString(programmaTV.getEndTime());
            dest.writeString(programmaTV.getDescription());
            dest.writeString(programmaTV.getGenre());
            dest.writeString(programmaTV.getSubGenre());
            dest.writeString(programmaTV.getWebLink());
            dest.writeString(programmaTV.getLinkImmagine());
            // Parcel has no single-char writer, so the colour goes as a one-character string: 'R'
            // is written as "R", and charAt(0) in readFromParcel gives back 'R'.
            dest.writeString(Character.toString(programmaTV.getColore()));
            dest.writeInt(programmaTV.getEpisodesId());
            dest.writeInt(programmaTV.getEpisodeCount());
            dest.writeString(programmaTV.getLinkMymovies());
            dest.writeInt(programmaTV.getIdProgramma());
            // Rating and IMDb rating are the only floats, and readFromParcel must read them with
            // readFloat at the same positions.
            dest.writeFloat(programmaTV.getRating());
            dest.writeString(programmaTV.getStagione());
            dest.writeString(programmaTV.getEpisodio());
            dest.writeInt(programmaTV.getAnno());
            dest.writeString(programmaTV.getNazione());
            dest.writeString(programmaTV.getRegista());
            dest.writeString(programmaTV.getCast());
            dest.writeString(programmaTV.getLinkTrailer());
            dest.writeString(programmaTV.getLinkLocandina());
            dest.writeFloat(programmaTV.getImdbRating());
            dest.writeString(programmaTV.getImdbKey());
            dest.writeString(programmaTV.getPosition());
            dest.writeInt(programmaTV.getNotificationId());
        }
    }

    /**
     * CREATOR calls this to rebuild the list; the no-argument constructor runs first, then
     * readFromParcel fills it.
     */
    protected ListaProgrammiTV(Parcel in) {
        this();
        readFromParcel(in);
    }

    /**
     * Android finds this static field by name when it unparcels a ListaProgrammiTV.
     */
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
