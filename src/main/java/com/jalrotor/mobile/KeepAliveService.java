package com.jalrotor.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground service that MainActivity starts when it stops and stops when it resumes, so the app
 * stays alive in the background.
 */
public class KeepAliveService extends Service {
    private static final String CHANNEL_ID = "keep-alive";

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Creating a channel that already exists with the same values does nothing, so this is
        // safe on every start.
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(CHANNEL_ID, "后台运行", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
            .setOngoing(true)
            .build());
        // If the system kills the service, it recreates it.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
