/*
 * Date helpers for programme lists: the display format of a day, the index of the programme on
 * air, and progress in minutes. All of them parse and format in the device's time zone and default
 * locale.
 */
package app.util;

import com.dalleren.guidatv.entities.ListaProgrammiTV;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import model.ProgressInfo;

public class TimeUtils {

    /** The day for display, in the device's language, e.g. "Monday 5 May". */
    public static String formatDate(Date date) {
        // A new formatter on every call, so the locale in effect at that moment is used.
        return new SimpleDateFormat("EEEE d MMMM").format(date);
    }

    /**
     * Index of the programme on air now: the first whose end is after now. 0 when none is.
     */
    public static int getCurrentPosition(ListaProgrammiTV programmes) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date now = new Date();
        // Relies on the list being in time order, so the first entry that ends after now is the
        // one on air. Entries whose end does not parse are skipped.
        for (int i = 0; i < programmes.size(); i++) {
            try {
                Date end = sdf.parse(programmes.get(i).getEndDate() + " " + programmes.get(i).getEndTime());
                if (end.after(now))
                    return i;
            } catch (ParseException e) {
            }
        }
        // 0 also when every programme has ended, so the list then starts at the top.
        return 0;
    }

    /**
     * Minutes from start to end (max) and from start to now (progress); null when the programme
     * is not on air, that is now is before start or not before end.
     */
    public static ProgressInfo getProgress(Date start, Date end, Date now) {
        if (now.before(start) || !now.before(end))
            return null;
        // Integer division truncates. For example, start 21:00, end 22:45 and now 21:59:30 give
        // max 105 and progress 59.
        int max = (int) ((end.getTime() - start.getTime()) / 60000);
        int progress = (int) ((now.getTime() - start.getTime()) / 60000);
        return new ProgressInfo(max, progress);
    }
}
