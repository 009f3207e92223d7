// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData. The stand-in FirebaseDynamicLinks
// never has a pending link, so no instance is made here and the link is always null.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    public Uri getLink() {
        return null;
    }
}
