/*
 * Turns an alarm broadcast into a status-bar notification. The intent extras supply the text, the
 * small icon, a notification id and the name of the activity class to open. The receiver builds a
 * pending intent to that class and makes sure a default-importance channel named after the app
 * exists. It then posts the notification, which dismisses itself when tapped.
 */
package com.tornetia.res;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AlarmBroadCastReceiver extends BroadcastReceiver {
    /**
     * These fields are overwritten on each onReceive and hold only the values of the latest
     * broadcast.
     */
    private int id, iconId;

    private void createNotificationChannel(Context context, String channelId, String channelName, int importance) {
            NotificationChannel channel= new NotificationChannel(channelId, channelName, importance);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this call on every broadcast keeps a single channel.
            notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        //从intent中取出信息
        Bundle bundle = intent.getExtras();
        String info = bundle.getString("info");
        iconId      = bundle.getInt("iconID");
        //取出id，默认为1
        id = bundle.getInt("id", 1);
        //取出类名
        String className = bundle.getString("className");
        Log.i("AlarmBroadCastReceiver", "onReceive id = "+id+"className:"+className);
        try {
            //将类名转为类
            Class<?> cls = Class.forName(className);
            //启动点击后返回的activity
            Intent intentNew = new Intent(context, cls);
            intentNew.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
            // The id serves as both request code and notification id, so a later broadcast with
            // the same id replaces the shown notification. FLAG_UPDATE_CURRENT updates the
            // matching pending intent in place rather than creating another.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intentNew, PendingIntent.FLAG_UPDATE_CURRENT);
            // The package name doubles as the channel id, and the app label becomes the channel's
            // visible name.
            String channelId = context.getPackageName();
            createNotificationChannel(context, channelId, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(), NotificationManager.IMPORTANCE_DEFAULT);
            Notification notification = new Notification.Builder(context, channelId)
                    .setSmallIcon(iconId)
                    .setContentText(info)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
