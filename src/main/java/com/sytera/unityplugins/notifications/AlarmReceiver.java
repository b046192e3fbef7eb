/*
 * Shows a scheduled notification when an alarm broadcast arrives. It reads the "title" and
 * "message" extras set by NotificationManager.startNotification and posts a notification that
 * opens the app's launch activity. The message travels back to the app as the "NotificationId"
 * extra, which NotificationManager.fromNotification reads.
 */
package com.sytera.unityplugins.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		showNotification(context, intent);
	}

	@SuppressWarnings("deprecation")
	private void showNotification(Context context, Intent intent) {
		System.out.println("starting notification in alarmreceiver");
		String packageName        = context.getPackageName();
		PackageManager pm         = context.getPackageManager();
		// Only the message and title extras are read, so the alarm intent must carry both.
		String message            = (String) intent.getExtras().get("message");
		Intent launchIntent       = pm.getLaunchIntentForPackage(packageName);
        // The message is the value fromNotification later returns as the notification id.
        launchIntent.putExtra("NotificationId", message);
        launchIntent.putExtra("fromNotification", true);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is used for every notification, and FLAG_CANCEL_CURRENT replaces any
        // earlier pending launch intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		String title               = (String) intent.getExtras().get("title");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(R.drawable.ic_notif)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent);
		try {
			// The large icon is the app's own launcher icon. Any failure is only logged, and the
			// notification is still posted without it.
			ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), ai.icon);
			builder.setLargeIcon(bmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
        Notification notification  = builder.build();
		android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 0 is fixed, so each new notification replaces the one still showing.
		manager.notify(0 , notification);
	}
}
