/*
 * Turns an incoming broadcast into a reminder notification. onReceive builds the message from an
 * optional "showName" extra, then showReminder builds a notification that reopens the app's
 * launcher screen when tapped. showNotification posts it under the fixed id 1, so a new reminder
 * replaces one still showing.
 */
package com.garvelio.radio.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.gospelidea.ipuaradio.R;
import com.garvelio.radio.activities.SplashScreenActivity;

public class ReminderReceiver extends BroadcastReceiver {
    /**
     * Set only in onReceive; if an intent lacks "showName", the previous value (initially empty)
     * is shown.
     */
    private String contentText = "";

    private static void showNotification(Context context,
                                           Notification notification) {
            NotificationManager nm  = (NotificationManager)context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // This id allows you to update the notification later on.
            nm.notify(1, notification);
        }

        public void showReminder(Context context) {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.playstore_icon);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            try {



                Intent intent = new Intent(context, SplashScreenActivity.class);
                // NEW_TASK is needed to start an activity from a receiver's context, and
                // CLEAR_TASK makes the splash screen open in a fresh task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

                // The same text is used for the collapsed line and for BigTextStyle, so a long
                // show name can be read when the notification is expanded; auto-cancel dismisses
                // it on tap.
                Notification notification = new NotificationCompat.Builder(context)
                        .setColor(Color.WHITE)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("Radio")
                        .setContentText(contentText)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setLargeIcon(icon)
                        .setSound(alarmSound)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(contentText))

                        .setContentIntent(contentIntent)
                        .setAutoCancel(true).build();

                showNotification(context, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For example, showName "Morning Praise" yields "It's time to start Morning Praise."
        if(intent.hasExtra("showName"))
            contentText = "It's time to start "+ intent.getExtras().getString("showName","")+".";


        showReminder(context);
    }
}
