// Stand-in for Google Mobile Ads' error (see MobileAds).
package com.google.android.gms.ads;

public class AdError {
    final int code;
    final String message;

    AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
