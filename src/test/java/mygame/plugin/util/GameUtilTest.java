/*
 * Checks GameUtil's device helpers one by one against Robolectric's shadows. Each test shapes the
 * device state a call reads (camera, vibrator, package info, StatFs, installer, locale), makes the
 * call, and compares the result or the exact line logged under mysdk.
 */
package mygame.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameUtilTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Exact match against every line logged under tag in the current test; DeviceUtilTest imports
     * it too.
     */
    static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void switchFlashTurnsTheTorchOnAndOff() {
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Without a registered camera, there is no id for switchFlash to set the torch on.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());

        GameUtil.switchFlash(activity, true);
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        GameUtil.switchFlash(activity, false);
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
    }

    private static float lastAmplitude() {
        // ShadowVibrator keeps each effect's segments in a private static list; the last entry
        // belongs to the newest vibration.
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        return ((StepSegment) segments.get(segments.size() - 1)).getAmplitude();
    }

    @Test
    public void vibrateClampsTheAmplitudeAndQueuesASecondPulseForANegativeEffect() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        GameUtil.vibrate(activity, 300, 50);
        // Amplitude 300 is above the 255 maximum and is clamped, giving 255/255 = 1.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        assertEquals(1f, lastAmplitude(), 0.001f);

        // A negative amplitude plays at 1/255 and posts a second pulse on the main looper 110 ms
        // later: after 109 ms the last segment is still 1/255, and after one more ms it is
        // 100/255.
        GameUtil.vibrate(activity, -1, 40);
        assertEquals(1 / 255f, lastAmplitude(), 0.001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(109));
        assertEquals(1 / 255f, lastAmplitude(), 0.001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(100 / 255f, lastAmplitude(), 0.001f);
    }

    @Test
    public void printSigngameLogsTheBase64Sha1OfTheSigner() throws Exception {
        byte[] cert = {1, 2, 3, 4};
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signingInfo = new SigningInfo();
        // Signature(byte[]) keeps these four bytes as the certificate, so the expected SHA-1 can
        // be computed from them directly.
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(cert)});

        GameUtil.printSigngame(activity);

        String sha1 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert));
        // The logged value ends in a newline after the Base64 text.
        assertTrue(logged("mysdk", "printSigngame sign=" + sha1 + "\n"));
    }

    @Test
    public void getFreeMemGivesMibWithoutOverflow() {
        // 1048576 blocks of 4096 bytes: 4 GiB, more than an int holds in bytes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1048576, 1048576);
        assertEquals(4096, GameUtil.getFreeMem(activity));
    }

    @Test
    public void getResIdFindsAResourceOrGivesZero() {
        int id = GameUtil.getResId(activity, "ic_notify", "drawable");
        assertEquals("ic_notify", activity.getResources().getResourceEntryName(id));
        // An unknown name gives 0 rather than throwing.
        assertEquals(0, GameUtil.getResId(activity, "no_such_icon", "drawable"));
    }

    @Test
    public void checkCaituglAcceptsOnlyAPlayInstaller() {
        // Only com.android.vending counts as a Play install; a null installer gives false.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        assertTrue(GameUtil.checkCaitugl(activity));
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), null);
        assertFalse(GameUtil.checkCaitugl(activity));
    }

    @Test
    public void storedValuesIgnoreANullActivityOrCode() {
        GameUtil.setRemoveAds4OpenAds(activity, 1);
        // The null activity is ignored, so the earlier value 1 stays.
        GameUtil.setRemoveAds4OpenAds(null, 0);
        assertEquals(1, PreUtil.getInt(activity, "mem_remove_ads", -1));

        GameUtil.saveCountryCodeFromUnity(activity, "VN");
        // A null code and a null activity both leave VN in place.
        GameUtil.saveCountryCodeFromUnity(activity, null);
        GameUtil.saveCountryCodeFromUnity(null, "FR");
        assertEquals("VN", PreUtil.getString(activity, "mem_con_code", null));
    }

    @Test
    public void screenInfoLogsTheRealMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars, unlike getMetrics, so the expected line must use
        // them.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        GameUtil.ScreenInfo(activity);

        assertTrue(logged("mysdk", "screen info density=" + metrics.density + ", width=" + metrics.widthPixels + ", height=" + metrics.heightPixels));
    }

    @Test
    @Config(qualifiers = "es-rES")
    public void getLanguageCodeGivesTheLocaleLanguage() {
        assertEquals("es", GameUtil.getLanguageCode(activity));
    }

    @Test
    public void appReviewEndsInTheFailureBranchWithoutAPlayStore() {
        GameUtil.appReview(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Without the Play Store the review request fails, and its callback runs only once the
        // main looper is idled.
        assertTrue(logged("mysdk", "call android appReview problem"));
    }
}
