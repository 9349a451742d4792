/*
 * Turns a JSON list into alarms and each fired alarm into a notification. setupPushNotify packs an
 * entry's title, content and type into an explicit intent back to this class, and onReceive passes
 * them to GameUtil.notifyApp.
 */
package mygame.plugin.localpushnotify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import mygame.plugin.util.GameUtil;

/**
 * Schedules one alarm for each entry of the JSON array that the game hands to setupPushNotify,
 * for example [{"time":3600,"title":"...","content":"...","type":"..."}] with time in seconds from
 * now. Declared as a receiver in the manifest, it posts the entry through GameUtil.notifyApp when
 * that alarm fires.
 */
public class PushNotifyAlarm extends BroadcastReceiver {

    private static final String TAG = "mysdk";

    private static PushNotifyAlarm Instance;
    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static PushNotifyAlarm getInstance(Context context) {
        if (Instance == null) {
            Instance = new PushNotifyAlarm();
        }
        return Instance;
    }

    /**
     * Entry i always uses request code i, so a later call with the same list replaces the alarms
     * instead of adding more.
     */
    public void setupPushNotify(Context context, String data) {
        try {
            // Input that is not a JSON array throws here and ends in the catch with nothing
            // scheduled, as PushNotifyAlarmTest checks.
            JSONArray list = new JSONArray(data);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Intent intent = new Intent(context, PushNotifyAlarm.class);
                intent.putExtra("title", item.optString("title"));
                intent.putExtra("content", item.optString("content"));
                intent.putExtra("type", item.optString("type"));
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with the same
                // request code; FLAG_IMMUTABLE is required on Android 12 and later.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // time is in seconds from now: 3600 sets the alarm 3600000 ms after the current
                // wall clock. A missing or non-numeric time throws, which leaves earlier entries
                // scheduled and skips the rest.
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + item.getLong("time") * 1000, pendingIntent);
            }
            Log.d(TAG, "setupPushNotify count=" + list.length());
        } catch (Exception ex) {
            Log.d(TAG, "setupPushNotify ex=" + ex.toString());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GameUtil.notifyApp(context, intent.getStringExtra("title"), intent.getStringExtra("content"), intent.getStringExtra("type"));
    }
}
