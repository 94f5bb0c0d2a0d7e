/*
 * Runs the proxy server as a foreground Android service. Each start command posts a persistent
 * notification and creates a ProxyServer on the first reserved port that accepts it, and the
 * service stops itself if no port works. Bound components reach the service through LocalBinder to
 * read stream statistics, and a static flag reports whether it has been started.
 */
package com.elsarel.streamshow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class ProxyService extends Service {

    private final static String TAG = "==> ProxyService";

    /**
     * Set on each start command and cleared in onDestroy; it is static so it can be read without
     * binding.
     */
    private static boolean isRunning = false;
    private final IBinder mBinder = new LocalBinder();
    private ProxyServer proxyServer;

    public class LocalBinder extends Binder {
        public ProxyService getServiceInstance() {
            return ProxyService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        stopSetupServices();
        ProxyService.isRunning = false;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotificationIcon();
        startSetupServices();
        ProxyService.isRunning = true;
        return START_STICKY;
    }

    /**
     * Builds an ongoing notification that opens MainActivity when tapped and moves the service to
     * the foreground. FLAG_IMMUTABLE is used from API 23, and on API 34 the data-sync service type
     * is passed explicitly.
     */
    private void showNotificationIcon() {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }

        // The channel id is the app name, matching the channel that getNotificationChannel
        // creates.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.app_name))
                .setContentTitle(getString(R.string.proxy_mode))
                .setContentText(String.format("%s %s", getString(R.string.tap_to_open), getString(R.string.app_name)))
                .setSmallIcon(R.drawable.ic_proxy_service)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(getNotificationChannel().getId());
        }

        Notification notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, notification);
        }
    }

    /**
     * Reuses the channel registered under the app name or creates it with low importance and no
     * sound; on API 28+ it also creates a group named after the app. Below API 26 it returns null,
     * and the caller doesn't use it there.
     */
    private NotificationChannel getNotificationChannel() {
        String name = getString(R.string.app_name);
        String description = name + " Notification Channel";

        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationChannel = notificationManager.getNotificationChannel(getString(R.string.app_name));
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(getString(R.string.app_name), description, NotificationManager.IMPORTANCE_LOW);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && notificationManager.getNotificationChannelGroup(name) == null) {
                notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(name, name));
            }
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return notificationChannel;
    }

    public static boolean isRunning() {
        return ProxyService.isRunning;
    }

    /**
     * A negative port means every reserved port failed, so the service stops itself.
     */
    private void startSetupServices() {
        int proxyPort = startProxyServer();

        if (proxyPort < 0) {
            stopSelf();
        }
    }

    private void stopSetupServices() {
        if (proxyServer != null) proxyServer.stop();
    }

    /**
     * Tries each reserved port in turn; returns the port used or -1.
     */
    private int startProxyServer() {
        // A busy port or a failed keystore or LibVLC setup makes the constructor throw, and the
        // loop moves on to the next port.
        for (final int reservedPort : AppHelper.reservedPorts) {
            try {
                proxyServer = new ProxyServer(getApplicationContext(), reservedPort);
                return reservedPort;
            } catch (Exception ignored) {
                proxyServer = null;
            }
        }
        return -1;
    }

    /**
     * Returns null while no server was created.
     */
    public List<StreamStat> getStreamStats() {
        if (proxyServer == null) return null;
        else return proxyServer.getStreamStats();
    }
}
