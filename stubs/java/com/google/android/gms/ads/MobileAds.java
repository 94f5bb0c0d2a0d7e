/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry
 * here serves and which needs Google's ad service. It shows no ads from anywhere: an AdView is a
 * plain placeholder with the word "Ad", every load succeeds, and an interstitial reports being
 * shown and dismissed. Callbacks reach their listeners on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        mainHandler.post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }
}
