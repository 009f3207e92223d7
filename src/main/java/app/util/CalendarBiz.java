/*
 * Turns a TV programme into a new event in the device calendar by sending a calendar insert
 * intent. The event starts and ends at the programme's parsed start and end times, and its title
 * joins the programme title with the channel name and formatted number taken from ChannelCache. If
 * no app accepts the insert intent, the same intent is sent again as an edit. If that fails too, a
 * short toast reports the failure.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.Toast;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.se.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Support class for Calendar operation
 */
public class CalendarBiz {

    /**
     * Adds the current program to device calendar
     * @param cntx App context
     * @param pr current program object
     */
    public static void addToCalendar(Context cntx, ProgrammaTV pr)
    {
        // Both calendars start at the current time, so a date or time that fails to parse leaves
        // that bound at "now" instead of aborting the insert.
        Calendar calStart = Calendar.getInstance();
        Calendar calEnd = Calendar.getInstance() ;
        // Date and time are joined with a space, so the programme must supply a yyyy-MM-dd date
        // and an HH:mm time such as "21:30".
        DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        try {
            calStart.setTime(format1.parse(pr.getStartDate() + " " + pr.getStartTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            calEnd.setTime(format1.parse(pr.getEndDate() + " " + pr.getEndTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The title ends with the channel name and formatted number, separated by " - " from the
        // programme title.
        ChannelCache channelStore = ChannelCache.getInstance(cntx);
        Canale chan = channelStore.getChannel(pr.getChannelId());
        String chanName = chan.getName() + " " +
                ChannelLabels.formatChannelNumber(chan);

        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calStart.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calEnd.getTimeInMillis())
                .putExtra(CalendarContract.Events.TITLE, pr.getTitle() + " - " + chanName)
                .putExtra(CalendarContract.Events.DESCRIPTION, pr.getDescription())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, "")
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        try{
            cntx.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            String msg = "No calendar app available that responds to android.intent.action.INSERT";
            Log.w("CalendarBiz", msg);
            // try as edit instead
            intent.setAction(Intent.ACTION_EDIT);
            // This is the second attempt, with the same extras and ACTION_EDIT instead of
            // ACTION_INSERT; any exception here ends in a toast and nothing is thrown to the
            // caller.
            try {
                cntx.startActivity(intent);
            } catch (Exception e1) {
                Toast.makeText(cntx, cntx.getString(R.string.calendar_inser_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
