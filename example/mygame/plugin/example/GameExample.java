/*
 * Calls GameUtil's helpers in turn against a Robolectric activity and prints what each returns,
 * while every Log line goes to standard output. Device state is shaped first because switchFlash,
 * getFreeMem and printSigngame read it. Work posted to the main looper runs only at the idle
 * calls. The closing block fires each scheduled alarm by hand and prints the notifications that
 * result.
 */
package mygame.plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import mygame.plugin.util.GameUtil;

/**
 * Does Unity's part under Robolectric: one activity stands in for the game's, and GameUtil is
 * called as the game's scripts would. Each Log line is printed, so the messages that reach
 * UnityPlayer show as "D/Unity: GameHelper.Handle...(...)".
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    private static void print(String what, Object result) {
        System.out.println("==> " + what + ": " + result);
    }

    @Test
    public void run() throws Exception {
        // Without this, Robolectric keeps Log calls only in ShadowLog, and nothing would print.
        ShadowLog.stream = System.out;
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();

        // The device this runs on: one camera, 1 GiB free, one signing certificate.
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Blocks are 4096 bytes in Robolectric, so 262144 available blocks are 1073741824 bytes
        // and getFreeMem prints 1024.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 262144, 262144);
        // Edits the package info that the shadow package manager hands out, so printSigngame finds
        // this signer.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature("30820122")});

        print("getLanguageCode", GameUtil.getLanguageCode(activity));
        print("getCountryCode(isCallReq=true)", GameUtil.getCountryCode(activity, true));
        // When getCountryCode(true) has asked for the location prompt, as DeviceUtilTest shows
        // under en-US, the country reaches Unity only on resume, and this pause and resume brings
        // that about.
        controller.pause().resume();
        GameUtil.saveCountryCodeFromUnity(activity, "US");
        GameUtil.setRemoveAds4OpenAds(activity, 1);
        print("checkCaitugl", GameUtil.checkCaitugl(activity));
        print("getFreeMem", GameUtil.getFreeMem(activity));
        print("getResId(ic_notify)", GameUtil.getResId(activity, "ic_notify", "drawable"));
        GameUtil.printSigngame(activity);
        GameUtil.switchFlash(activity, true);
        print("torch after switchFlash(true)", shadowOf(cameraManager).getTorchMode("0"));
        GameUtil.switchFlash(activity, false);
        print("torch after switchFlash(false)", shadowOf(cameraManager).getTorchMode("0"));
        GameUtil.vibrate(activity, -1, 50);
        GameUtil.ScreenInfo(activity);
        GameUtil.appReview(activity);
        GameUtil.getAdsIdentify(activity);
        // Runs main-looper work that is due now, such as appReview's failure callback; the sleep
        // gives the off-thread advertising-id lookup real time to log.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2000);

        // Must come before the alarms fire: the notifications take their small icon and the class
        // they open from these two arguments.
        GameUtil.setupEnviromentNotify(activity, "android.app.Activity", "ic_notify");
        GameUtil.setupPushNotify(activity, "[{\"time\":3600,\"title\":\"Daily gift\",\"content\":\"Your gift is ready\",\"type\":\"gift\"},"
                + "{\"time\":7200,\"title\":\"Energy full\",\"content\":\"Come back and play\",\"type\":\"energy\"}]");
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        print("alarms after setupPushNotify", shadowOf(alarmManager).getScheduledAlarms().size());
        // getNextScheduledAlarm removes the earliest alarm and peek only looks, so the loop stops
        // once all have fired; idle delivers each broadcast to PushNotifyAlarm.onReceive, which
        // posts the notification.
        while (shadowOf(alarmManager).peekNextScheduledAlarm() != null) {
            shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
            shadowOf(Looper.getMainLooper()).idle();
        }
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            print("alarm fired, notification posted", notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getString(Notification.EXTRA_TEXT) + ", opens "
                    + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }
}
