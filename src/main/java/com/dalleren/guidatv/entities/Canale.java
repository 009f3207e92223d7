/*
 * Channel record that moves between Android components as a Parcelable and can also go through
 * Java serialization. The parcel layout is a fixed sequence of twelve values, written by
 * writeToParcel and read back by the Parcel constructor. ListaCanali repeats the same sequence
 * inline for each element, so all three must change together.
 */
package com.dalleren.guidatv.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Canale implements Parcelable, Serializable {
    private int number;
    private String name;
    private String logoUrl;
    private String category;
    private int position;
    private String code;
    private int type;
    private String description;
    private boolean favorite;
    private String schedule;
    private String currentProgram;
    private String image;

    /**
     * Reads in writeToParcel's order, which puts schedule before favorite although the fields are
     * declared the other way round; swapping two reads of different types shifts every value after
     * them.
     */
    protected Canale(Parcel in) {
        number = in.readInt();
        name = in.readString();
        logoUrl = in.readString();
        category = in.readString();
        position = in.readInt();
        code = in.readString();
        type = in.readInt();
        description = in.readString();
        schedule = in.readString();
        // The flag travels as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        favorite = in.readByte() != 0;
        currentProgram = in.readString();
        image = in.readString();
    }

    /**
     * Parameter order follows the parcel layout, not the field declarations, so ListaCanali can
     * pass its reads straight in as arguments.
     */
    public Canale(int number, String name, String logoUrl, String category, int position, String code,
                  int type, String description, String schedule, boolean favorite, String currentProgram, String image) {
        this.number = number;
        this.name = name;
        this.logoUrl = logoUrl;
        this.category = category;
        this.position = position;
        this.code = code;
        this.type = type;
        this.description = description;
        this.schedule = schedule;
        this.favorite = favorite;
        this.currentProgram = currentProgram;
        this.image = image;
    }

    /**
     * Leaves strings null, numbers 0 and favorite false until the setters fill them; null strings
     * still parcel and come back as null.
     */
    public Canale() {
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getCategory() {
        return category;
    }

    public int getNumber() {
        return number;
    }

    public int getPosition() {
        return position;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getCurrentProgram() {
        return currentProgram;
    }

    public int getType() {
        return type;
    }

    public String getSchedule() {
        return schedule;
    }

    public String getDescription() {
        return description;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCurrentProgram(String currentProgram) {
        this.currentProgram = currentProgram;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    /**
     * Writes twelve values whose order and types must match the Parcel constructor exactly,
     * because a parcel carries no field names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(number);
        dest.writeString(name);
        dest.writeString(logoUrl);
        dest.writeString(category);
        dest.writeInt(position);
        dest.writeString(code);
        dest.writeInt(type);
        dest.writeString(description);
        dest.writeString(schedule);
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeString(currentProgram);
        dest.writeString(image);
    }

    /**
     * Android finds this static field by name to rebuild a Canale from a parcel or to create typed
     * arrays of them.
     */
    public static final Creator<Canale> CREATOR = new Creator<Canale>() {
        @Override
        public Canale createFromParcel(Parcel in) {
            return new Canale(in);
        }

        @Override
        public Canale[] newArray(int size) {
            return new Canale[size];
        }
    };
}
