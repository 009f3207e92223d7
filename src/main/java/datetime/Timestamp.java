/*
 * Wraps a fixed instant and formats it on demand with any SimpleDateFormat pattern. A new
 * formatter is made for each call, so no formatter is ever shared between threads.
 */
package datetime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An instant in epoch milliseconds, formatted in the device's time zone.
 */
public class Timestamp {

    private final long millis;

    public Timestamp(long millis) {
        this.millis = millis;
    }

    public String format(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
