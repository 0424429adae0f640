/*
 * Turns an incoming GCM message into a system notification on the "DorraLio" channel, titled with
 * the app's name. Tapping the notification starts CDAndroidBoot and removes the notification.
 */
package com.dorralio.dojo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Posts a GCM message as a notification; tapping it opens the game.
 */
public class CDNotification {
  private static final String TAG = "DorraLio";
  private static final String CHANNEL_ID = "DorraLio";
  private static final int NOTIFICATION_ID = 1;

  /**
   * The text is the message's "message" extra; a null intent, or one without text, posts nothing.
   */
  public void fromIntent(Context context, Intent intent) {
    String text = (intent == null) ? null : intent.getStringExtra("message");
    if(text == null) {
      Log.i(TAG, "GCM: CDNotification.fromIntent() no message to show");
      return;
    }
    
    String title = context.getString(R.string.app_name);
    NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Creating the channel on every message is allowed, because a channel that already exists
    // under CHANNEL_ID is not created a second time.
    nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
    
    Intent open = new Intent(context, CDAndroidBoot.class);
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE);
    
    Notification notification = new Notification.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.icon)
      .setContentTitle(title)
      .setContentText(text)
      .setContentIntent(contentIntent)
      .setAutoCancel(true)
      .build();
    // Every message uses NOTIFICATION_ID 1, so a new message replaces the one still on screen
    // instead of stacking beside it.
    nm.notify(NOTIFICATION_ID, notification);
  }
}
