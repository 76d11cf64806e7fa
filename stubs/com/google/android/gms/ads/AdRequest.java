// Stand-in for the ads SDK's AdRequest: error codes, and the ads a test sets (there is no ad server).
package com.google.android.gms.ads;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private static final Map<String, Object> ads = new HashMap<>();

    /** Test entry point: the next request for adUnitId gets ad (a NativeCustomTemplateAd, or a banner's html String). */
    public static synchronized void setAd(String adUnitId, Object ad) {
        ads.put(adUnitId, ad);
    }

    /** The ad set for adUnitId, taken by the request that asks for it; null means no fill. */
    public static synchronized Object takeAd(String adUnitId) {
        return ads.remove(adUnitId);
    }
}
