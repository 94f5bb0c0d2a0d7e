// Stand-in for Google Mobile Ads' start-up status (see com.google.android.gms.ads.MobileAds).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
