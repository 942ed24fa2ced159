/*
 * Reads the Notification parcelable and its id from the broadcast's extras and posts it through
 * NotificationManager. Posting with an id that is already shown replaces that notification. An
 * intent without an id extra posts under 0.
 */
package com.dalbetro.japppipe;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Posts the notification that ADMainActivity.setNotification scheduled through an alarm.
public class OOBroadcastReceiver extends BroadcastReceiver
{
  public static final String NOTIFICATION_ID = "notification_id";
  /**
   * Reuses the activity's key, so the sender and this receiver always agree on the extra's name.
   */
  public static final String NOTIFICATION = ADMainActivity.NOTIFICATION;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    Notification notification = intent.getParcelableExtra(NOTIFICATION);
    int id = intent.getIntExtra(NOTIFICATION_ID, 0);
    ADLog.i(this, "asapppipe", "posting notification " + id);
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(id, notification);
  }
}
