/*
 * Static helpers a Unity game calls on Android: local notifications, torch and vibration control,
 * signing-certificate logging, free storage and installer checks, the in-app review flow, display
 * cutout setup, and forwards to DeviceUtil and PushNotifyAlarm. notifyApp depends on
 * setupEnviromentNotify having stored an activity class name and an icon name through PreUtil
 * first. Country and language requests go to the shared DeviceUtil instance, which sends some
 * results back to Unity on its own. The static counter idManager gives each posted notification
 * its own id within one process.
 */
package mygame.plugin.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mygame.plugin.localpushnotify.PushNotifyAlarm;

public class GameUtil {

    public static boolean xemMayZin() {
        return false;
    }

    public static void ShowconsentCMP(Activity activity, boolean isSetup)
    {

    }

    /**
     * Next notification id. It starts at 0 in each process and grows by one per notifyApp call, so
     * after a restart a new notification with a reused id replaces the older one.
     */
    static int idManager;
    /**
     * Stores the activity class name and the drawable name that notifyApp reads back later, so
     * this must run before the first notifyApp call.
     */
    public static void setupEnviromentNotify(Context context, String name_ac, String name_ic)
    {
        PreUtil.setString(context, "mem_name_ac_g", name_ac);
        PreUtil.setString(context, "mem_name_ic_g", name_ic);
    }

    /**
     * Hands the data string unchanged to the PushNotifyAlarm instance for this context.
     */
    public static void setupPushNotify(Context context, String data) {
        PushNotifyAlarm.getInstance(context).setupPushNotify(context, data);
    }

    /**
     * Channel id shared by setupChannel and the notification builder on API 26 and up.
     */
    private static final String CHANNEL_ID = "mysdk_notify";

    /**
     * Posts at once with the icon and activity stored by setupEnviromentNotify; each call takes
     * the next idManager number.
     */
    public static void notifyApp(Context context, String sTitle, String sContent, String sType) {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        setupChannel(context, notifManager);

        Intent intent = new Intent();
        // The activity is named by the stored class name, so tapping the notification opens that
        // activity in this app's package.
        intent.setClassName(context, PreUtil.getString(context, "mem_name_ac_g", ""));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with the same target makes every notification share one PendingIntent,
        // updated in place; FLAG_IMMUTABLE is required when targeting API 31 and up.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The icon is looked up by name among drawables through getResId; getIdentifier returns 0
        // when no drawable has that name.
        builder.setSmallIcon(getResId(context, PreUtil.getString(context, "mem_name_ic_g", ""), "drawable"))
                .setContentTitle(sTitle)
                .setContentText(sContent)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        notifManager.notify(idManager++, builder.build());
    }

    /**
     * Creating a channel that already exists does not reset its importance, so calling this before
     * every notification is allowed.
     */
    private static void setupChannel(Context context, NotificationManager notifManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Set only on devices below API 23, between turning the torch on and turning it off.
     */
    private static Camera torchCamera;

    /**
     * From API 23 this toggles the torch on the first camera ID through CameraManager. Older
     * devices use the legacy Camera with torch or off flash mode; it is held while the torch is
     * on and released when it is turned off.
     */
    public static void switchFlash(Activity activity, boolean isTurnOn) {
        if (isTurnOn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                    if (cameraManager != null) {
                        String cameraId = cameraManager.getCameraIdList()[0];
                        cameraManager.setTorchMode(cameraId, true);
                    }
                } catch (CameraAccessException e) {
                }
            } else {
                if (torchCamera == null) {
                    torchCamera = Camera.open();
                }
                Camera.Parameters p = torchCamera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                torchCamera.setParameters(p);
                // With the legacy Camera API the torch stays lit only while the preview is
                // running.
                torchCamera.startPreview();
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // If the torch was never turned on in this process, a camera is opened just to set
                // the flash off and is then released.
                Camera cam = torchCamera != null ? torchCamera : Camera.open();
                Camera.Parameters p = cam.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                cam.setParameters(p);
                cam.stopPreview();
                cam.release();
                torchCamera = null;
            } else {
                try {
                    CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                    if (cameraManager != null) {
                        String cameraId = cameraManager.getCameraIdList()[0];
                        cameraManager.setTorchMode(cameraId, false);
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Vibrates for duration milliseconds at strength effect clamped to 1..255 on API 26 and up; a
     * negative effect adds a second pulse of strength 100, 70 ms after the first one ends.
     * Example: effect -1 and duration 100 give a strength-1 pulse now and a strength-100 pulse at
     * 170 ms.
     */
    public static void vibrate(Activity activity, final int effect, final int duration) {
        final Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Before API 26 only a duration can be given, so effect decides the repeat alone and sets
        // no strength.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            vib.vibrate(duration);
            if (effect < 0) {
                new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vib.vibrate(duration);
                    }
                }, duration + 70);
            }
            return;
        }

        if (effect < 0) {
            new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    vib.vibrate(VibrationEffect.createOneShot(duration, 100));
                }
            }, duration + 70);
        }

        int strong = effect;
        if (strong < 1) {
            strong = 1;
        } else if (strong > 255) {
            strong = 255;
        }

        vib.vibrate(VibrationEffect.createOneShot(duration, strong));
    }

    /**
     * Logs a Base64 SHA-1 digest for each signing certificate of this app; every error is ignored
     * without a log.
     */
    public static void printSigngame(Context context) {

        if (context != null) {
            try {
                PackageInfo info = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                } else {
                    info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                }

                Signature[] signatures = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // With several signers the current content signers are used; with one signer
                    // its certificate history is used, which also includes past certificates.
                    if (info.signingInfo.hasMultipleSigners()) {
                        signatures = info.signingInfo.getApkContentsSigners();
                    } else {
                        signatures = info.signingInfo.getSigningCertificateHistory();
                    }
                } else {
                    signatures = info.signatures;
                }


                if (signatures != null) {
                    for (Signature signature : signatures) {
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        String signgame = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                        Log.d("mysdk", "printSigngame" + " sign=" + signgame);
                    }
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the available space on shared external storage in whole mebibytes, truncated.
     * Example: 4096-byte blocks with 262144 available gives 1073741824 bytes, which is 1024.
     */
    public static int getFreeMem(Activity activity) {

        File path = Environment.getExternalStorageDirectory();

        StatFs stat = new StatFs(path.getPath());
        long blockSize = 0;
        long availableBlocks = 0;

        // The long getters exist from API 18 and avoid int overflow on large volumes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        return (int) ((blockSize * availableBlocks) / (1024 * 1024));
    }

    /**
     * Requests review info asynchronously and starts the in-app review flow only if that request
     * succeeds; no result is reported back to the caller.
     */
    public static void appReview(Activity activity) {
        Log.d("mysdk", "call android appReview");
        final ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    Log.d("mysdk", "call android appReview Successful");
                    ReviewInfo reviewInfo = task.getResult();
                    launchReview(activity, reviewManager, reviewInfo);
                } else {
                    Log.d("mysdk", "call android appReview problem");
                }
            }
        });
    }

    private static void launchReview(Activity activity, ReviewManager reviewManager, ReviewInfo reviewInfo) {
        Log.d("mysdk", "launchReview");
        reviewManager.launchReviewFlow(activity, reviewInfo);
    }

    /**
     * Looks up a resource id by name and type in this app's package. getIdentifier returns 0 when
     * nothing matches; -1 comes back only if the lookup throws.
     */
    public static int getResId(Context context, String resName, String kind) {
        try {
            return context.getResources().getIdentifier(resName, kind, context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns true only when this app's installer package is one of the two listed names; a null
     * context or a null installer gives false.
     */
    public static boolean checkCaitugl(Context context) {
        if (context == null) return false;

        List<String> listStore = new ArrayList<String>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && listStore.contains(installer);
    }

    public static void configAppOpenAd(Activity activity, int timeShowAfterInit, int timeShowAfterFG, int minInterstitialTime, int minFailTime, String defAdUnit) {

    }

    public static void setAllowShowOpen(boolean allowShow) {
    }

    public static void showAppOpenAd(boolean isLoad) {
    }

    public static boolean isOpenAdLoaded() {
        return false;
    }

    /**
     * Stores the flag under mem_remove_ads through PreUtil; a null activity leaves it unchanged.
     */
    public static void setRemoveAds4OpenAds(Activity activity, int isRemoveAds) {
        if (activity == null) return;

        PreUtil.setInt(activity, "mem_remove_ads", isRemoveAds);
    }

    public static void piraCheck(Context context, String package_g, int result) {

    }

    /**
     * Runs on the UI thread because it reads and changes the window. It logs the real screen
     * metrics and the cutout insets, and it applies the short-edges cutout mode on API 28 and up.
     */
    public static void ScreenInfo(Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
                        Log.d("mysdk", "screen info density=" + displayMetrics.density + ", width=" + displayMetrics.widthPixels + ", height=" + displayMetrics.heightPixels);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
                            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                            activity.getWindow().setAttributes(layoutParams);
                            View decorView = activity.getWindow().getDecorView();
                            View rootView = decorView.getRootView();
                            WindowInsets windowInsets = rootView.getRootWindowInsets();

                            // Root insets are null until the decor view is attached to a window,
                            // so the cutout values are skipped if this runs too early.
                            if (windowInsets != null) {
                                DisplayCutout displayCutout = windowInsets.getDisplayCutout();

                                if (displayCutout != null) {
                                    Log.d("mysdk", "screen info safetop=" + displayCutout.getSafeInsetTop() + ", safe bottom=" + displayCutout.getSafeInsetBottom());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        Log.d("mysdk", "screen info boundBottom=" + displayCutout.getBoundingRectBottom() + ", boundBottom=" + displayCutout.getBoundingRectTop() + "bound left=" + displayCutout.getBoundingRectLeft() + "bound right=" + displayCutout.getBoundingRectRight());
                                    }
                                }
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                Window window = activity.getWindow();
                                if (window != null) {
                                    WindowInsets insets = window.getDecorView().getRootWindowInsets();
                                    if (insets != null) {
                                        DisplayCutout cutout = insets.getDisplayCutout();
                                        if (cutout != null) {
                                            Log.d("mysdk", "screen info insets.left=" + cutout.getSafeInsetLeft());

                                            Log.d("mysdk", "screen info insets.top=" + cutout.getSafeInsetTop());
                                            Log.d("mysdk", "screen info insets.right=" + cutout.getSafeInsetRight());
                                            Log.d("mysdk", "screen info insets.bottom=" + cutout.getSafeInsetBottom());
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Forwards to the shared DeviceUtil, which sends the id to Unity later from a background
     * thread.
     */
    public static void getAdsIdentify(Activity activity) {
        DeviceUtil.getInstance().getAdsIdentify(activity);
    }

    /**
     * Returns what DeviceUtil.getCountryCode returns; a result of "2" means the code reaches Unity
     * later through HandleGetCountryCode.
     */
    public static String getCountryCode(Activity activity, boolean isCallReq) {
        return DeviceUtil.getInstance().getCountryCode(activity, isCallReq);
    }

    /**
     * Stores a code supplied from Unity under mem_con_code; a null activity or code leaves the
     * stored value unchanged.
     */
    public static void saveCountryCodeFromUnity(Activity activity, String countryCodeNow) {
        if (activity != null) {
            if (countryCodeNow != null) {
                PreUtil.setString(activity, "mem_con_code", countryCodeNow);
            }
        }
    }

    /**
     * Forwards to DeviceUtil; the language is only returned and is not sent to Unity.
     */
    public static String getLanguageCode(Activity activity) {
        return DeviceUtil.getInstance().getLanguageCode(activity);
    }
}
