/*
 * Timeline list that parcels itself as a count, then seven values per program: channel number,
 * start and end as longs, title, program id, type and genre.
 */
package com.dalleren.guidatv.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ListaProgrammiTVTimeline extends ArrayList<ProgrammaTVTimeline> implements Parcelable {

    public ListaProgrammiTVTimeline() {
    }

    private void readFromParcel(Parcel in) {
        this.clear();

        int len = in.readInt();
        for (int i = 0; i < len; i++) {
            // The reads run left to right into the constructor, so they must keep writeToParcel's
            // order; for example, two programs take a count of 2 and then fourteen values.
            ProgrammaTVTimeline programmaTV = new ProgrammaTVTimeline(
                    in.readInt(),
                    in.readLong(),
                    in.readLong(),
                    in.readString(),
                    in.readInt(),
                    in.readString(),
                    in.readString());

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
        dest.writeInt(len);
        for (int i = 0; i < len; i++) {
            ProgrammaTVTimeline programmaTV = this.get(i);
            dest.writeInt(programmaTV.getChannelNumber());
            // Start and end go as longs and must be read with readLong; reading either as an int
            // would misalign every later value.
            dest.writeLong(programmaTV.getStartTime());
            dest.writeLong(programmaTV.getEndTime());
            dest.writeString(programmaTV.getTitle());
            dest.writeInt(programmaTV.getProgramId());
            dest.writeString(programmaTV.getType());
            dest.writeString(programmaTV.getGenre());
        }
    }

    /**
     * CREATOR calls this to rebuild the list; the no-argument constructor runs first, then
     * readFromParcel fills it.
     */
    protected ListaProgrammiTVTimeline(Parcel in) {
        this();
        readFromParcel(in);
    }

    public static final Creator<ListaProgrammiTVTimeline> CREATOR = new Creator<ListaProgrammiTVTimeline>() {
        @Override
        public ListaProgrammiTVTimeline createFromParcel(Parcel in) {
            return new ListaProgrammiTVTimeline(in);
        }

        @Override
        public ListaProgrammiTVTimeline[] newArray(int size) {
            return new ListaProgrammiTVTimeline[size];
        }
    };
}
