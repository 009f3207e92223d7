// Stand-in for the Google Mobile Ads SDK's InitializationStatus (play-services-ads is not served by
// any registry here).
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
