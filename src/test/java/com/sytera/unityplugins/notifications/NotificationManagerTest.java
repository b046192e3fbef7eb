/*
 * Exercises the notification plugin under Robolectric the way the game does: getInstance attaches
 * the plugin as a fragment to an activity, and its methods are called right away, before the
 * fragment transaction commits. Scheduling is checked through the shadow AlarmManager. Firing goes
 * through fireAll, which delivers each alarm to AlarmReceiver and drains the main looper so the
 * notification gets posted. Because getInstance keeps its result in a static field, attach clears
 * that field before every test, so each test starts with a fresh plugin on a fresh activity.
 * Store, email and package calls are checked by the intents the activity starts and the toasts it
 * shows.
 */
package com.sytera.unityplugins.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The plugin driven as the game drives it: getInstance on an activity, then calls at once,
 * before the fragment's commit attaches it; alarms fired by AlarmManager.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {

    /**
     * Trigger time in seconds, passed as a string; the alarm is expected at that value times 1000,
     * so 1893456000 becomes 1893456000000 ms.
     */
    private static final String TIME = "1893456000";

    private Activity activity;
    private NotificationManager plugin;
    private ShadowAlarmManager alarms;
    private ShadowPackageManager packages;

    @Before
    public void attach() throws Exception {
        // getInstance hands back whatever this static field holds, so without resetting it each
        // test would get the plugin bound to an earlier test's activity;
        // getInstanceAttachesOneFragmentToTheActivity shows a second activity still gets the
        // cached plugin.
        Field instance = NotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.setupActivity(Activity.class);
        plugin = NotificationManager.getInstance(activity);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        packages = shadowOf(activity.getPackageManager());
    }

    /**
     * Runs what is queued on the main looper, such as the fragment commit and broadcast delivery;
     * tests that look up the fragment or read a posted notification depend on it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the game's manifest gives: its activity as the launcher, and an app icon. */
    private void installGame() {
        ComponentName game = new ComponentName(activity, Activity.class);
        packages.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(game, launcher);
        // The notification's small icon is expected to be this application icon, and its tap
        // intent to target the launcher activity registered above; without this setup the package
        // manager offers neither.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.icon = R.drawable.ic_notif;
    }

    /**
     * Delivers every scheduled alarm's broadcast in list order, then idles once so the receiver
     * runs for each of them.
     */
    private void fireAll() {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        idle();
    }

    /**
     * Reads the notification posted under id 0; aSecondNotificationReplacesTheFirst shows the
     * plugin posts there for ids 0 and 1 alike.
     */
    private Notification shown() {
        return shadowOf((android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
    }

    /**
     * Pops the next started intent, so each call consumes one and a later call returns the one
     * after it, or null when none is left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void getInstanceAttachesOneFragmentToTheActivity() {
        // The fragment is added by an asynchronous commit, so the tag lookup finds it only after
        // the looper runs.
        idle();
        assertSame(plugin, NotificationManager.getInstance(Robolectric.setupActivity(Activity.class)));
        assertSame(plugin, activity.getFragmentManager().findFragmentByTag("NotificationManager"));
        assertSame(activity, plugin.getActivity());
    }

    @Test
    public void startNotificationSetsAWakeUpAlarmForTheReceiver() {
        plugin.startNotification(TIME, "Daily reward", "Your chest is ready", 1);

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(1893456000000L, alarm.getTriggerAtMs());
        assertEquals(192835, shadowOf(alarm.operation).getRequestCode());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Daily reward", intent.getStringExtra("title"));
        assertEquals("Your chest is ready", intent.getStringExtra("message"));
    }

    @Test
    public void startNotificationWithTheSameIdReplacesTheAlarmAndABadTimeThrows() {
        plugin.startNotification(TIME, "t", "first", 2);
        plugin.startNotification("1893459600", "t", "second", 2);

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(1893459600000L, scheduled.get(0).getTriggerAtMs());
        assertEquals("second", shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("message"));
        try {
            // A time that is not a number throws, and no alarm for id 3 remains, so the count
            // stays at one.
            plugin.startNotification("tomorrow", "t", "m", 3);
            fail();
        } catch (NumberFormatException expected) {
            assertEquals(1, alarms.getScheduledAlarms().size());
        }
    }

    @Test
    public void aFiredAlarmPostsTheNotificationThatLaunchesTheGame() {
        installGame();
        plugin.startNotification(TIME, "Daily reward", "Your chest is ready", 1);
        fireAll();

        Notification notification = shown();
        assertEquals("Daily reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your chest is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notif, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(activity, Activity.class), launch.getComponent());
        // The tap intent carries the message text, not the id, under the NotificationId extra,
        // which is what fromNotification reads back when the game starts from it.
        assertEquals("Your chest is ready", launch.getStringExtra("NotificationId"));
        assertTrue(launch.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aSecondNotificationReplacesTheFirst() {
        installGame();
        plugin.startNotification(TIME, "t", "first", 0);
        plugin.startNotification("1893459600", "t", "second", 1);
        fireAll();

        // Ids 0 and 1 still end in a single notification, so the post that comes last replaces the
        // earlier one; here that is the second.
        assertEquals(1, shadowOf((android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
        assertEquals("second", shown().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("second", shadowOf(shown().contentIntent).getSavedIntent().getStringExtra("NotificationId"));
    }

    @Test
    public void clearNotificationsCancelsIdsZeroToThree() {
        // Ids 0 to 4 give five separate alarms; clearNotifications removes only those for 0
        // through 3, so the alarm for id 4 with message m4 stays.
        for (int id = 0; id <= 4; id++) {
            plugin.startNotification(TIME, "t", "m" + id, id);
        }
        plugin.clearNotifications();

        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals("m4", shadowOf(left.get(0).operation).getSavedIntent().getStringExtra("message"));
    }

    @Test
    public void fromNotificationReadsTheLaunchIntentsExtra() {
        // Three cases: the extra's value when present, null when the intent lacks the extra, and
        // an empty string when the activity has no intent at all.
        activity.setIntent(new Intent().putExtra("NotificationId", "Your chest is ready"));
        assertEquals("Your chest is ready", plugin.fromNotification());

        activity.setIntent(new Intent(Intent.ACTION_MAIN));
        assertNull(plugin.fromNotification());

        activity.setIntent(null);
        assertEquals("", plugin.fromNotification());
    }

    @Test
    public void openStoreToRateOpensTheMarketPage() {
        plugin.openStoreToRate();
        // Without checkActivities, Robolectric records a started intent even if nothing resolves
        // it, so the market URI seen here is the first thing the plugin tries.
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), started().getData());
    }

    @Test
    public void openStoreToAppOpensThatAppsMarketPage() {
        plugin.openStoreToApp("com.example.other");
        assertEquals(Uri.parse("market://details?id=com.example.other"), started().getData());
    }

    @Test
    public void storePagesFallBackToTheWebThenToAToast() {
        // Makes startActivity throw when no activity resolves the intent; with nothing registered,
        // both the market and the web intent fail for each call, so nothing starts and each call
        // shows one toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        plugin.openStoreToRate();
        plugin.openStoreToApp("com.example.other");
        assertNull(started());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("You don't have any app that can open this link", ShadowToast.getTextOfLatestToast());

        Uri ownPage = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName());
        Uri otherPage = Uri.parse("http://play.google.com/store/apps/details?id=com.example.other");
        // Only the web URIs resolve now, so each call falls past the failing market intent to the
        // Play Store web page.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, ownPage), new ResolveInfo());
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, otherPage), new ResolveInfo());
        plugin.openStoreToRate();
        assertEquals(ownPage, started().getData());
        plugin.openStoreToApp("com.example.other");
        assertEquals(otherPage, started().getData());
    }

    @Test
    public void openEmailShowsAChooserOverSend() {
        // The send intent is wrapped in a chooser, so the address, subject and body are read from
        // the chooser's EXTRA_INTENT.
        plugin.OpenEmail("player@example.com", "Hello", "Body");

        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        assertArrayEquals(new String[] {"player@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void isPackageInstalledAsksThePackageManager() {
        // Robolectric registers the app's own package, so it counts as installed, while an unknown
        // name does not.
        assertTrue(plugin.isPackageInstalled(activity.getPackageName()));
        assertFalse(plugin.isPackageInstalled("com.example.missing"));
    }

    @Test
    public void getEmojiStringGivesTheCodePointsText() {
        // 0x1F600 lies above U+FFFF, so its text is two chars, a surrogate pair.
        assertEquals("\uD83D\uDE00", plugin.getEmojiString(0x1F600));
    }
}
