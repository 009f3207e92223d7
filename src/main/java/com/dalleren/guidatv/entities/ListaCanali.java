/*
 * List of channels that parcels itself as an element count followed by each channel's twelve
 * values inline, in the same order Canale uses for a single channel.
 */
package com.dalleren.guidatv.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ListaCanali extends ArrayList<Canale> implements Parcelable {

    public ListaCanali() {
    }

    private void readFromParcel(Parcel in) {
        // Clearing first makes the list hold exactly the parcelled channels, even when it already
        // had entries.
        this.clear();

        int len = in.readInt();
        for (int i = 0; i < len; i++) {
            // Java evaluates arguments left to right, so each read lands on the matching
            // constructor parameter; reordering these reads or the constructor's parameters breaks
            // that mapping.
            Canale canale = new Canale(in.readInt(), in.readString(), in.readString(), in.readString(),
                    in.readInt(), in.readString(), in.readInt(), in.readString(), in.readString(),
                    in.readByte() != 0, in.readString(), in.readString());
            this.add(canale);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so the reader knows how many twelve-value groups follow; an empty
        // list writes only 0.
        int len = this.size();
        dest.writeInt(len);
        for (int i = 0; i < len; i++) {
            Canale canale = this.get(i);
            dest.writeInt(canale.getNumber());
            dest.writeString(canale.getName());
            dest.writeString(canale.getLogoUrl());
            dest.writeString(canale.getCategory());
            dest.writeInt(canale.getPosition());
            dest.writeString(canale.getCode());
            dest.writeInt(canale.getType());
            dest.writeString(canale.getDescription());
            dest.writeString(canale.getSchedule());
            dest.writeByte((byte) (canale.isFavorite() ? 1 : 0));
            dest.writeString(canale.getCurrentProgram());
            dest.writeString(canale.getImage());
        }
    }

    public static final Creator<ListaCanali> CREATOR = new Creator<ListaCanali>() {
        @Override
        public ListaCanali createFromParcel(Parcel in) {
            return new ListaCanali(in);
        }

        @Override
        public ListaCanali[] newArray(int size) {
            return new ListaCanali[size];
        }
    };

    /**
     * CREATOR calls this to rebuild a list from a parcel through readFromParcel.
     */
    protected ListaCanali(Parcel in) {
        this();
        readFromParcel(in);
    }
}
