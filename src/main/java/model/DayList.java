/*
 * An ordered list of DayItem entries, one per guide day.
 */
package model;

import java.util.ArrayList;

public class DayList extends ArrayList<DayItem> {
}
