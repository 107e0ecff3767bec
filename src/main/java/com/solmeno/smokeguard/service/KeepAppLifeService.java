/*
 * Every start command runs the same steps. On Android 8.0 and later, where a notification needs a
 * channel, it creates a low-importance channel. It then builds an ongoing notification and
 * promotes the service to the foreground under a fixed id. Because the id is fixed, repeated
 * starts replace the same notification and do not add a new one.
 */
package com.solmeno.smokeguard.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.solmeno.smokeguard.R;

/**
 * 前台服务：界面不可见时让应用（MQTT、UDP）继续在后台运行
 */
public class KeepAppLifeService extends Service {
    private static final String CHANNEL_ID = "keepAppLife";
    /**
     * The fixed id lets startForeground replace the earlier notification on a repeated start.
     */
    private static final int NOTIFICATION_ID = 1000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel with an id that already exists adds no second channel, so this
            // can safely run on every start.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "后台运行", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.logo2)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("烟卫士正在后台运行")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY asks the system to restart the service after it is killed, and the
        // foreground notification is then rebuilt here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
