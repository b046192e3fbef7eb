/*
 * Bridges a host activity to Android services: it schedules and cancels alarm-driven
 * notifications, opens store pages and an email chooser, and checks installed packages. One
 * instance is kept in a static field and attached as a headless fragment, and the first activity
 * passed in is shared by every method. Alarms are built with request code 192834 plus the
 * notification id, and clearNotifications rebuilds the same codes to cancel them.
 */
package com.sytera.unityplugins.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;

public class NotificationManager extends Fragment {

    private static Activity mActivity;
    private static NotificationManager instance;

    /**
     * The activity is stored only on the first call, and later calls return the same instance and
     * ignore their argument.
     */
    public static NotificationManager getInstance(Activity act) {
        Log.v("NotificationManager", "NotificationManager getInstance");
        if (instance == null) {

            mActivity = act;

            FragmentManager fm        = act.getFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            instance = new NotificationManager();
            // The fragment has no view and is found by this tag.
            trans.add(instance, "NotificationManager");
            instance.setup();
            trans.commit();
        }
        return instance;
    }
    
    private void setup() {

    }

    public void openStoreToRate()
    {
    	// The market: scheme is tried first. If no app handles it, the web store URL is tried, and
    	// if that also fails a toast is shown.
    	try {
        	mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName())));
		} catch (android.content.ActivityNotFoundException e) {
        	try {
        		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mActivity.getPackageName())));
			} catch (android.content.ActivityNotFoundException e2) {
				Toast.makeText(mActivity, "You don't have any app that can open this link", Toast.LENGTH_SHORT).show();
			}
		}
    }
    
    public void openStoreToApp(String appName)
    {
    	try {
        	mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName )));
		} catch (android.content.ActivityNotFoundException e) {
        	try {
        		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName )));
			} catch (android.content.ActivityNotFoundException e2) {
				Toast.makeText(mActivity, "You don't have any app that can open this link", Toast.LENGTH_SHORT).show();
			}
		}
    }

    public void clearNotifications() {
        // loop through alarm pending intents and cancel them.
        for (int i = 0; i < 4; i++) {
            System.out.println("notification cancel");
            AlarmManager am = (AlarmManager) mActivity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        	Intent intent = new Intent(mActivity, AlarmReceiver.class);
            // The intent and request code must match those in startNotification for the cancel to
            // find the alarm. For id 2, both use 192836.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, 192834 + i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
            	am.cancel(pendingIntent);	
			} catch (Exception e) {
				
			}
        }
    }

    public String fromNotification() {
        String s = "";

        if (mActivity.getIntent() != null) {
            // If the extra is absent this gives null, not the empty string.
            s = mActivity.getIntent().getStringExtra("NotificationId");
        }

        return s;
    }

    public String getEmojiString(int c) {
        // Character.toChars turns a code point above 0xFFFF into a surrogate pair, so the string
        // may have length 2.
        return new String(Character.toChars(c));
    }

    public void startNotification(String time, String title, String message, int notificationID) {
    	System.out.println("notification start");
        // The value is passed to RTC_WAKEUP as an absolute wall-clock time, so it is epoch
        // seconds, not a delay. A non-numeric string throws NumberFormatException.
        long secondsFromNow = Long.parseLong(time);
        AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mActivity, AlarmReceiver.class);
    	intent.putExtra("title", title);
    	intent.putExtra("message", message);
        // A second call with the same id reuses this PendingIntent, and FLAG_UPDATE_CURRENT
        // overwrites its title and message.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, notificationID + 192834, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        System.out.println("NOTIFICATION TIME = " + secondsFromNow);
        Date in = new Date(secondsFromNow * 1000);
        System.out.println("NOTIFICATION DATE = " + in);

        am.set(AlarmManager.RTC_WAKEUP, secondsFromNow * 1000, pendingIntent);
    }

    public void OpenEmail(String addressTo, String subject, String body) {  
        Intent i = new Intent(android.content.Intent.ACTION_SEND);   
        i.setType("text/html");  
        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { addressTo });  
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);  
        i.putExtra(android.content.Intent.EXTRA_TEXT, body);  
        // The chooser lets the user pick among apps that accept ACTION_SEND with this type.
        mActivity.startActivity(Intent.createChooser(i, "Send Email")); 
    }
    
    public boolean isPackageInstalled(String package_name){
        PackageManager pm = mActivity.getPackageManager();
        try {
            // Any exception, such as a missing package, is treated as not installed.
            pm.getPackageInfo(package_name, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
