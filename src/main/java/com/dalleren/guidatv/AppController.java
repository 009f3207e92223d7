/*
 * Keeps a static reference to the single Application object. It is set in onCreate, which runs
 * before the app's activities, services and receivers are created; until then getInstance returns
 * null.
 */
package com.dalleren.guidatv;

import android.app.Application;

/**
 * The application. Code that has no Context of its own reaches it through getInstance().
 */
public class AppController extends Application {

    private static AppController instance;

    public static AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
