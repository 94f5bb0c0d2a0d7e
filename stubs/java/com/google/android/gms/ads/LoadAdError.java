// Stand-in for Google Mobile Ads' load error (see MobileAds).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    LoadAdError(int code, String message) {
        super(code, message);
    }
}
