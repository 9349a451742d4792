/*
 * Checks the local-notification path end to end. setupEnviromentNotify in setUp fixes the icon and
 * target class, setupPushNotify schedules alarms, and firing an alarm must post a notification
 * that assertPosted compares field by field.
 */
package mygame.plugin.localpushnotify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mygame.plugin.util.GameUtil;

@RunWith(RobolectricTestRunner.class)
public class PushNotifyAlarmTest {

    private Activity activity;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        GameUtil.setupEnviromentNotify(activity, "android.app.Activity", "ic_notify");
    }

    private void assertPosted(Notification notification, String title, String content) {
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(content, notification.extras.getString(Notification.EXTRA_TEXT));
        // Compares with the id that getResId finds for the name given in setUp.
        assertEquals(GameUtil.getResId(activity, "ic_notify", "drawable"), notification.getSmallIcon().getResId());
        assertEquals("android.app.Activity", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void eachEntryGetsOneAlarmThatPostsItsNotification() throws Exception {
        String data = "[{\"time\":60,\"title\":\"Gift\",\"content\":\"Come back\",\"type\":\"1\"},"
                + "{\"time\":120,\"title\":\"Energy\",\"content\":\"Full\",\"type\":\"2\"}]";
        GameUtil.setupPushNotify(activity, data);
        // The second call reuses request codes 0 and 1, so it replaces the two alarms rather than
        // making four.
        GameUtil.setupPushNotify(activity, data);
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());

        // The earliest alarm is the 60-second "Gift" entry; idle delivers its broadcast to the
        // receiver on the main looper.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Only one alarm has fired, so exactly one notification must exist.
        assertEquals(1, shadowOf(notificationManager).size());
        assertPosted(shadowOf(notificationManager).getAllNotifications().get(0), "Gift", "Come back");
    }

    @Test
    public void notifyAppPostsAtOnce() {
        // Posts at once, with no looper idle needed.
        GameUtil.notifyApp(activity, "Title", "Text", "0");
        assertPosted(shadowOf(notificationManager).getAllNotifications().get(0), "Title", "Text");
    }

    @Test
    public void dataThatDoesNotParseSchedulesNothing() {
        // An unterminated JSON object fails to parse, so the catch leaves no alarm.
        GameUtil.setupPushNotify(activity, "{\"time\":60");
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}
