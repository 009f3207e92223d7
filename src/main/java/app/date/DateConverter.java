/*
 * Converts a backend date and time from UTC to the device's time zone each time setDateTime runs,
 * and keeps the two results in fields that the getters return. Each instance has its own three
 * formatters, and only the parser is set to UTC.
 */
package app.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Turns the backend's UTC date ("yyyy-MM-dd") and time ("HH:mm:ss"; "HH:mm" also reads) into the
 * device's local date "yyyy-MM-dd" and time "HH:mm". Date and time stay null when the pair does not
 * parse.
 */
public class DateConverter {

    /**
     * Reads the date and the time joined by one space. SimpleDateFormat.parse stops after the
     * minutes and ignores trailing text, so "10:30:15" reads as 10:30.
     */
    private final SimpleDateFormat backendFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private String date;
    private String time;

    {
        // Only the parser gets UTC; dateFormat and timeFormat keep the default zone, and that
        // difference is what shifts the values. For example, 23:30 UTC reads as 01:30 of the next
        // day in a UTC+2 zone, and the date moves forward as well.
        backendFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public DateConverter() {
    }

    public DateConverter(String backendDate, String backendTime) {
        setDateTime(backendDate, backendTime);
    }

    public void setDateTime(String backendDate, String backendTime) {
        // Both fields are cleared first, so a failed parse leaves them null instead of keeping the
        // previous pair.
        date = null;
        time = null;
        try {
            // A null argument concatenates as "null", fails to parse, and also leaves both fields
            // null.
            Date d = backendFormat.parse(backendDate + " " + backendTime);
            date = dateFormat.format(d);
            time = timeFormat.format(d);
        } catch (ParseException e) {
        }
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
