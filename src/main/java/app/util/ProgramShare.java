/*
 * Builds a plain-text description of a programme and opens the system chooser with it; the title
 * also serves as the subject.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.se.R;

/**
 * Helper for sharing a programme as plain text: its title, channel, day and start time.
 */
public class ProgramShare {

    public static void share(final Context context, final ProgrammaTV programmaTV) {
        String text = programmaTV.getTitle();
        Canale canale = ChannelCache.getInstance(context).getChannel(programmaTV.getChannelId());
        // The channel name is added only when the channel cache knows the id. The result reads
        // "Title - Channel, date 21:30", or "Title, date 21:30" without a channel.
        if (canale != null) {
            text += " - " + canale.getName();
        }
        text += ", " + programmaTV.getStartDate() + " " + programmaTV.getStartTime();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, programmaTV.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser appears every time, even when the user has set a default app for
        // ACTION_SEND. Because no NEW_TASK flag is set, the context must be an activity.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.detail_share_via)));
    }
}
