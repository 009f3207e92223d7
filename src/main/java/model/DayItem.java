/*
 * A mutable pair of date and title, filled in by setters; both stay null until they are set.
 */
package model;

/**
 * One day of the guide: its "yyyy-MM-dd" date and the title shown for it.
 */
public class DayItem {

    private String date;
    private String title;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
