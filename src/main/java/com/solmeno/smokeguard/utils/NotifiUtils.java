/*
 * Builds and posts tap-to-open system notifications, then plays the default notification sound and
 * a short vibration. initNotifiUtils must be called once before sendNotification. It fetches the
 * NotificationManager that sendNotification uses and, on API 26 and later, registers the channel
 * named by channelId that the builders refer to.
 */
package com.solmeno.smokeguard.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solmeno.smokeguard.R;
import com.solmeno.smokeguard.activity.NotificationActivity;

public class NotifiUtils {
    public NotificationManager notificationManager;
    /**
     * Must be the same for channel creation and for the builders; changing it after
     * initNotifiUtils leaves notifications on an unregistered channel.
     */
    public String channelId = "channelId1";
    public Context context;

    public NotifiUtils(Context context) {
        this.context = context;
    }

    public void initNotifiUtils() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        addNotificationChannel();
    }

    public void sendNotification(String contenttitle, String contexttext) {
        // Random value from 0 to 99, used as both the notification id and the PendingIntent
        // request code. A clash with an earlier id replaces that notification and, through
        // FLAG_UPDATE_CURRENT, updates its intent extras.
        int ID = (int) (Math.random() * 100);

        Intent intent = new Intent(context, NotificationActivity.class);
        Log.i("notify_content", contexttext);
        // NotificationActivity receives the body text under the notify_content key when the user
        // taps the notification.
        intent.putExtra("notify_content", contexttext);
        PendingIntent pi = PendingIntent.getActivity(context, ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //PendingIntent对象的三个方法
        //getActivity方法：
        // 获取一个用于启动Activity的PendingIntent对象。
        // 通过Intent对象指定了将要启动的Activity类和要传递的数据，以及一些可选的标志位。
        // FLAG_UPDATE_CURRENT是一个标志位，表示如果PendingIntent对象已经存在，则更新它的数据。
        //getService方法：
        // 获取一个用于启动Service的PendingIntent对象。
        // 通过Intent对象指定了将要启动的Service类和要传递的数据，以及一些可选的标志位。
        // FLAG_UPDATE_CURRENT也是一个标志位，表示如果PendingIntent对象已经存在，则更新它的数据。
        //getBroadcast方法：
        // 获取一个用于发送广播的PendingIntent对象。
        // 通过Intent对象指定了将要发送的广播类型和要传递的数据，以及一些可选的标志位。
        // FLAG_UPDATE_CURRENT同样是一个标志位，表示如果PendingIntent对象已经存在，则更新它的数据。
        Notification notification;
        // Uses the channel-aware builder on API 26 and later; on older releases the compat builder
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(context, channelId)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setSmallIcon(R.mipmap.logo2)
                    .setContentTitle(contenttitle)
                    .setContentText(contexttext)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pi)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(contenttitle)
                    .setContentText(contexttext)
                    .setSmallIcon(R.mipmap.logo2)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pi)
                    .build();
        }
        notificationManager.notify(ID, notification);
        // Sound and vibration are triggered directly here, on top of the builder's DEFAULT_ALL
        // defaults.
        playNotificationRing(context);
        playNotificationVibrate(context);
    }

    public void addNotificationChannel() {
        // 仅在 API Level 26 或更高版本上创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "渠道名称";
            // On API 26 and later the channel's settings, not the builder's, govern sound and
            // vibration, and a created channel keeps its importance.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription("渠道描述");
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static void playNotificationRing(Context context) {
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(context, notificationSound);
        // getRingtone gives null where no notification sound can be played
        if (r != null) r.play();
    }

    private static void playNotificationVibrate(Context context) {
        // 获取Vibrator服务
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // 震动模式：延迟0毫秒，震动180毫秒，暂停80毫秒，再震动120毫秒
        long[] vibratePattern = {0, 180, 80, 120};
        // 第二个参数为-1，表示不重复，只震动一次
        vibrator.vibrate(vibratePattern, -1);
    }

}
