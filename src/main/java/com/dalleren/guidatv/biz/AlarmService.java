/*
 * Started service that turns an intent's parcelled program into a user notification; it cannot be
 * bound, and the system does not restart it after killing it.
 */
package com.dalleren.guidatv.biz;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.dalleren.guidatv.entities.ProgrammaTV;

import app.util.AlarmNotifier;

import logging.Logger;

public class AlarmService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("onCreate");
    }

    @Override
    public void onDestroy () {
        Logger.debug("onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("onStartCommand");

        ProgrammaTV programmaTV = intent.getParcelableExtra("programmaTV");
        // On Android 8 and later the notification is posted through startForeground, keyed by the
        // program's own notification id, and stopForeground(false) then ends the foreground state
        // while leaving that notification on screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(programmaTV.getNotificationId(), AlarmNotifier.buildNotification(this, programmaTV).build());

            stopForeground(false);
            Logger.debug("stopForeground");
        } else {
            AlarmNotifier.showNotification(this, programmaTV);
        }
        return Service.START_NOT_STICKY;
    }

}
