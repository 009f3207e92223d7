/*
 * Runs queued alarm work off the main thread: each job's intent carries a parcelled program that
 * is handed to the notifier for display.
 */
package com.dalleren.guidatv.biz;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.dalleren.guidatv.entities.ProgrammaTV;

import app.util.AlarmNotifier;

public class AlarmJobIntentService extends JobIntentService {
    @Override
    protected void onHandleWork(Intent intent) {

        ProgrammaTV programmaTV = intent.getParcelableExtra("programmaTV");
        AlarmNotifier.showNotification(getApplicationContext(), programmaTV);
    }

}
