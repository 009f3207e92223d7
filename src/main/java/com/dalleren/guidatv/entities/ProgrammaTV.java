/*
 * Holds one programme's guide data as plain mutable fields and moves it between Android components
 * as a Parcelable, for example as the "programmaTV" extra that NotificationActivity reads. The
 * full constructor, the Parcel constructor and writeToParcel all use one fixed field order. The
 * Parcel constructor reads each value in that order and passes them all to the full constructor. A
 * field added or moved must take the same slot in all three places, or every later value is read
 * into the wrong field.
 */
package com.dalleren.guidatv.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One programme as the loaders parse it, plus the favourite position and the reminder's
 * notification id. Dates and times are the device's (yyyy-MM-dd, HH:mm).
 */
public class ProgrammaTV implements Parcelable {

    private int channelId; // channel id (idCanale)
    private String title; // name (nome)
    private String startDate; // start date, device yyyy-MM-dd
    private String startTime; // start time, device HH:mm
    /**
     * endDate and endTime pair with startDate and startTime; nothing in this class checks that the
     * end comes after the start.
     */
    private String endDate;
    private String endTime;
    private String description;
    private String genre; // genere
    private String subGenre; // macroGenere
    private String webLink; // linkWeb
    private String linkImmagine; // header image
    private char colore; // semaforo: ' ', 'v', 'g' or 'r'
    private int episodesId; // id_puntate
    private int episodeCount; // nPuntate
    private String linkMymovies;
    private int idProgramma; // id_programmi
    private float rating; // 0 = none
    private String stagione;
    private String episodio;
    private int anno;
    private String nazione;
    private String regista;
    private String cast;
    private String linkTrailer;
    private String linkLocandina; // poster
    private float imdbRating; // -1 = none
    private String imdbKey;
    private String position; // favourite position, the padded key FavoriteChannels.getPosition gives
    private int notificationId; // the reminder's notification id

    /**
     * Leaves every field at its Java default: null strings, zero numbers and colore as the null
     * character, so callers fill in what they need through the setters.
     */
    public ProgrammaTV() {
    }

    /** All fields in the order both parcels write them. */
    public ProgrammaTV(int channelId, String title, String startDate, String startTime, String endDate,
                       String endTime, String description, String genre, String subGenre, String webLink,
                       String linkImmagine, char colore, int episodesId, int episodeCount, String linkMymovies,
                       int idProgramma, float rating, String stagione, String episodio, int anno,
                       String nazione, String regista, String cast, String linkTrailer, String linkLocandina,
                       float imdbRating, String imdbKey, String position, int notificationId) {
        // Stores every argument exactly as given; no value is checked, trimmed or defaulted, so
        // null strings and any rating pass straight through.
        this.channelId = channelId;
        this.title = title;
        this.startDate = startDate;
        this.startTime = startTime;
        this.endDate = endDate;
        this.endTime = endTime;
        this.description = description;
        this.genre = genre;
        this.subGenre = subGenre;
        this.webLink = webLink;
        this.linkImmagine = linkImmagine;
        this.colore = colore;
        this.episodesId = episodesId;
        this.episodeCount = episodeCount;
        this.linkMymovies = linkMymovies;
        this.idProgramma = idProgramma;
        this.rating = rating;
        this.stagione = stagione;
        this.episodio = episodio;
        this.anno = anno;
        this.nazione = nazione;
        this.regista = regista;
        this.cast = cast;
        this.linkTrailer = linkTrailer;
        this.linkLocandina = linkLocandina;
        this.imdbRating = imdbRating;
        this.imdbKey = imdbKey;
        this.position = position;
        this.notificationId = notificationId;
    }

    /**
     * Java evaluates arguments left to right, so the reads run in the same order writeToParcel
     * writes; colore comes back as an int and is cast to char.
     */
    protected ProgrammaTV(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), (char) in.readInt(), in.readInt(), in.readInt(), in.readString(),
                in.readInt(), in.readFloat(), in.readString(), in.readString(), in.readInt(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readFloat(),
                in.readString(), in.readString(), in.readInt());
    }

    /**
     * The getters and setters below each read or write one field with no checks; an object rebuilt
     * from a parcel is a new instance, so later setter calls on the sender do not reach it.
     */
    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getSubGenre() {
        return subGenre;
    }

    public void setSubGenre(String subGenre) {
        this.subGenre = subGenre;
    }

    public String getWebLink() {
        return webLink;
    }

    public void setWebLink(String webLink) {
        this.webLink = webLink;
    }

    public String getLinkImmagine() {
        return linkImmagine;
    }

    public void setLinkImmagine(String linkImmagine) {
        this.linkImmagine = linkImmagine;
    }

    public char getColore() {
        return colore;
    }

    public void setColore(char colore) {
        this.colore = colore;
    }

    public int getEpisodesId() {
        return episodesId;
    }

    public void setEpisodesId(int episodesId) {
        this.episodesId = episodesId;
    }

    public int getEpisodeCount() {
        return episodeCount;
    }

    public void setEpisodeCount(int episodeCount) {
        this.episodeCount = episodeCount;
    }

    public String getLinkMymovies() {
        return linkMymovies;
    }

    public void setLinkMymovies(String linkMymovies) {
        this.linkMymovies = linkMymovies;
    }

    public int getIdProgramma() {
        return idProgramma;
    }

    public void setIdProgramma(int idProgramma) {
        this.idProgramma = idProgramma;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getStagione() {
        return stagione;
    }

    public void setStagione(String stagione) {
        this.stagione = stagione;
    }

    public String getEpisodio() {
        return episodio;
    }

    public void setEpisodio(String episodio) {
        this.episodio = episodio;
    }

    public int getAnno() {
        return anno;
    }

    public void setAnno(int anno) {
        this.anno = anno;
    }

    public String getNazione() {
        return nazione;
    }

    public void setNazione(String nazione) {
        this.nazione = nazione;
    }

    public String getRegista() {
        return regista;
    }

    public void setRegista(String regista) {
        this.regista = regista;
    }

    public String getCast() {
        return cast;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    public String getLinkTrailer() {
        return linkTrailer;
    }

    public void setLinkTrailer(String linkTrailer) {
        this.linkTrailer = linkTrailer;
    }

    public String getLinkLocandina() {
        return linkLocandina;
    }

    public void setLinkLocandina(String linkLocandina) {
        this.linkLocandina = linkLocandina;
    }

    public float getImdbRating() {
        return imdbRating;
    }

    public void setImdbRating(float imdbRating) {
        this.imdbRating = imdbRating;
    }

    public String getImdbKey() {
        return imdbKey;
    }

    public void setImdbKey(String imdbKey) {
        this.imdbKey = imdbKey;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    /** Programmes are ordered by their start date, then start time. */
    public String getSortDate() {
        // Returns startDate alone; because it is yyyy-MM-dd text, comparing these strings
        // character by character orders them by day.
        return startDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order of the Parcel constructor; the two must change
        // together.
        dest.writeInt(channelId);
        dest.writeString(title);
        dest.writeString(startDate);
        dest.writeString(startTime);
        dest.writeString(endDate);
        dest.writeString(endTime);
        dest.writeString(description);
        dest.writeString(genre);
        dest.writeString(subGenre);
        dest.writeString(webLink);
        dest.writeString(linkImmagine);
        // The char is widened to an int for the parcel and cast back on reading, so any of its
        // values survives the round trip.
        dest.writeInt(colore);
        dest.writeInt(episodesId);
        dest.writeInt(episodeCount);
        dest.writeString(linkMymovies);
        dest.writeInt(idProgramma);
        dest.writeFloat(rating);
        dest.writeString(stagione);
        dest.writeString(episodio);
        dest.writeInt(anno);
        dest.writeString(nazione);
        dest.writeString(regista);
        dest.writeString(cast);
        dest.writeString(linkTrailer);
        dest.writeString(linkLocandina);
        dest.writeFloat(imdbRating);
        dest.writeString(imdbKey);
        // position and notificationId go last, matching the last two reads in the Parcel
        // constructor.
        dest.writeString(position);
        dest.writeInt(notificationId);
    }

    /**
     * Android looks up this public static field by the exact name CREATOR to rebuild the object
     * from a parcel; newArray supplies typed arrays of the requested size.
     */
    public static final Creator<ProgrammaTV> CREATOR = new Creator<ProgrammaTV>() {
        @Override
        public ProgrammaTV createFromParcel(Parcel in) {
            return new ProgrammaTV(in);
        }

        @Override
        public ProgrammaTV[] newArray(int size) {
            return new ProgrammaTV[size];
        }
    };
}
