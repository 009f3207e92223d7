/*
 * Wraps the programme from the launching intent in a one-item list, hands it to the detail screen
 * and finishes straight away, so this activity never shows a screen of its own.
 */
package com.dalleren.guidatv;

import android.app.Activity;
import android.os.Bundle;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

/**
 * Opened by a reminder (its notification or the reminders list): shows the programme of the
 * "programmaTV" extra in the detail page and closes.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProgrammaTV programma = getIntent().getParcelableExtra("programmaTV");
        if (programma != null) {
            // The detail screen takes a list and a position, so the single programme becomes a
            // one-element list and index 0 below picks it.
            ListaProgrammiTV lista = new ListaProgrammiTV();
            lista.add(programma);
            ProgrammaDettaglioActivity2.Companion.start(this, 0, "", lista);
        }
        // Runs whether or not the extra was present, so an intent without a programme just closes
        // the activity.
        finish();
    }
}
