/*
 * On the boot-completed broadcast, restarts what the user enabled in shared preferences. The proxy
 * service starts when "proxy_enabled" is true. The app opens when "boot_start" equals "yes" in any
 * case: TvActivity when isTV reports a television device, MainActivity otherwise.
 */
package com.elsarel.streamshow;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class AutoStart extends BroadcastReceiver {

    private static final String TAG = "==> AutoStart";

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // start proxy if enabled
            boolean proxyEnabled = AppHelper.loadSharedPref(context, "proxy_enabled", false);
            if (proxyEnabled) {
                Intent i = new Intent(context, ProxyService.class);
                // From Android O on, a service started from the background must go through
                // startForegroundService, which obliges that service to enter the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(i);
                } else {
                    context.startService(i);
                }
            }

            // start app if enabled
            String startApp = AppHelper.loadSharedPref(context, "boot_start", "no");
            if (startApp.equalsIgnoreCase("yes")) {
                Intent startAppIntent;
                boolean isTV = isTV(context);
                if (isTV) {
                    startAppIntent = new Intent(context, TvActivity.class);
                } else {
                    startAppIntent = new Intent(context, MainActivity.class);
                }
                // A receiver's context is not an Activity, so the activity needs a new task to
                // start from it.
                startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startAppIntent);
            }
        }
    }

    /**
     * The leanback feature counts only on Lollipop and later; without it, the television feature
     * decides.
     */
    private static boolean isTV(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                return true;
            }
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION);
    }
}
