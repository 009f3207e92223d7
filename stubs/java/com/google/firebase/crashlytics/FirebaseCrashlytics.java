// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served by any
// registry here). It reports nothing: it records the exceptions it is given, in memory, where tests
// read them through getRecordedExceptions().
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private final List<Throwable> exceptions = new ArrayList<>();

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null)
            instance = new FirebaseCrashlytics();
        return instance;
    }

    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    /** Test accessor: the exceptions recorded so far, oldest first. */
    public List<Throwable> getRecordedExceptions() {
        return exceptions;
    }
}
