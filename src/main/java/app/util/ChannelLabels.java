/*
 * Builds a channel's number label: position plus ", code" when the code is non-empty; for position
 * 9999 the type instead, or "" when the type is also 9999 or the channel is null.
 */
package app.util;

import com.dalleren.guidatv.entities.Canale;

public class ChannelLabels {
    public static String formatChannelNumber(Canale canale) {
        if (canale == null)
            return "";
        String s = Integer.toString(canale.getPosition());
        if (s.equals("9999")) {
            if (canale.getType() == 9999)
                s = "";
            else
                s = Integer.toString(canale.getType());
        }
        else
            if (!canale.getCode().isEmpty())
                s = s + ", " + canale.getCode();
        return s;
    }
}
