package model;

import com.dalleren.guidatv.entities.ProgrammaTV;

import java.util.ArrayList;

/**
 * The programmes that have a reminder set.
 */
public class NotificationList extends ArrayList<ProgrammaTV> {
}
