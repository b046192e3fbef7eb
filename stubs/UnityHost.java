// Stands in for Unity, which loads this plug-in into its game; Unity itself is not rebuilt here.
// Under Robolectric it starts a plain game activity, attaches the plug-in with getInstance, then
// makes the game's calls read from the file named by -Dcalls, one a line:
//   method|arg|arg...  a public method of the plug-in, found by name and argument count
//   alarms             time passes until every scheduled alarm has fired through AlarmManager
//   tap                the player taps the newest notification
// and prints what each call returns and what Android then shows the player.
// Run: mvn -q test -Dtest=UnityHost -Dcalls=stubs/calls.txt

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import com.sytera.unityplugins.notifications.NotificationManager;
import com.sytera.unityplugins.notifications.R;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    /** The Unity player's activity: a new intent, such as a notification's tap, becomes its intent. */
    public static class GameActivity extends Activity {
        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            setIntent(intent);
        }
    }

    private ActivityController<GameActivity> controller;
    private GameActivity game;
    private ShadowNotificationManager notifications;
    private Notification lastShown;
    private int toasts;

    @Test
    public void play() throws Exception {
        ShadowAlarmManager.setAutoSchedule(true);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        installGame();
        notifications = shadowOf((android.app.NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
        NotificationManager plugin = NotificationManager.getInstance(game);
        idle();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("alarms")) {
                alarms();
            } else if (line.equals("tap")) {
                tap();
            } else {
                call(plugin, line.split("\\|", -1));
            }
            idle();
            showStarted();
        }
    }

    /** What the game's own manifest brings: its activity as the launcher, and an app icon. */
    private void installGame() {
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        ComponentName component = new ComponentName(game, GameActivity.class);
        packages.addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(component, launcher);
        packages.getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.icon = R.drawable.ic_notif;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like AndroidJavaObject.Call: the public method of that name and argument count, arguments as its types. */
    private static void call(Object plugin, String[] fields) {
        List<String> args = Arrays.asList(fields).subList(1, fields.length);
        for (Method method : plugin.getClass().getMethods()) {
            // The first public method with that name and argument count is taken, so overloads
            // that differ only in types can't be told apart, unlike Unity, which builds the JNI
            // signature from the C# argument types.
            if (!method.getName().equals(fields[0]) || method.getParameterCount() != args.size()) {
                continue;
            }
            try {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    // Only int parameters are converted; every other parameter gets the text as a
                    // String, so a long, boolean or float parameter makes invoke fail, unlike
                    // Unity, where Call passes C# values of those types.
                    values[i] = method.getParameterTypes()[i] == int.class ? Integer.parseInt(args.get(i)) : args.get(i);
                }
                Object result = method.invoke(plugin, values);
                System.out.println(method.getReturnType() == void.class ? "  done" : "  returns " + quote(result));
            } catch (InvocationTargetException e) {
                // A Java exception is printed and the next line still runs, unlike Unity, where
                // Call raises it in C# as an AndroidJavaException.
                System.out.println("  throws " + e.getCause());
            } catch (Exception e) {
                System.out.println("  throws " + e);
            }
            return;
        }
        System.out.println("  no such method: " + fields[0] + " with " + args.size() + " arguments");
    }

    private static String quote(Object value) {
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }

    /** Time passes to each scheduled alarm in turn, so AlarmManager fires it to the manifest's receiver. */
    private void alarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        for (ScheduledAlarm alarm; (alarm = alarms.peekNextScheduledAlarm()) != null; ) {
            System.out.println("  alarm fires at " + alarm.getTriggerAtMs() + " ms");
            shadowOf(Looper.getMainLooper())
                    .idleFor(Duration.ofMillis(Math.max(0, alarm.getTriggerAtMs() - ShadowSystem.currentTimeMillis())));
            Notification shown = notifications.getNotification(0);
            if (shown != null && shown != lastShown) {
                lastShown = shown;
                System.out.println("  notification: title " + quote(shown.extras.getString(Notification.EXTRA_TITLE))
                        + ", text " + quote(shown.extras.getString(Notification.EXTRA_TEXT))
                        + ", small icon " + shown.getSmallIcon().getResId()
                        + ", large icon " + (shown.getLargeIcon() != null));
            }
        }
    }

    /** The player taps the newest notification: its intent reaches the game as a new intent. */
    private void tap() throws Exception {
        List<Notification> shown = notifications.getAllNotifications();
        if (shown.isEmpty()) {
            System.out.println("  no notification to tap");
            return;
        }
        shown.get(shown.size() - 1).contentIntent.send();
        idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        System.out.println("  starts " + describe(intent));
        controller.newIntent(intent);
    }

    private void showStarted() {
        for (Intent intent; (intent = shadowOf(game).getNextStartedActivity()) != null; ) {
            System.out.println("  starts " + describe(intent));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() + " " + intent.getData());
        if (intent.getComponent() != null) {
            text.append(" ").append(intent.getComponent().getClassName());
        }
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            text.append(" over ").append(intent.getAction()).append(" ").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(" ").append(key).append("=")
                        .append(value instanceof String[] ? Arrays.toString((String[]) value) : quote(value));
            }
        }
        return text.toString();
    }
}
