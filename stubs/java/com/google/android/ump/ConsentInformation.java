// Stand-in for the User Messaging Platform's ConsentInformation (com.google.android.ump:
// user-messaging-platform, not served by any registry here).
package com.google.android.ump;

public interface ConsentInformation {
    /** Forgets the stored consent, so that consent is asked again from scratch. */
    void reset();
}
