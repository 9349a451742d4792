/*
 * Pins down how getCountryCode picks a country and how DeviceUtil reports to Unity, reading
 * UnityPlayer's messages back from the Unity log tag. Each test sets the locale by qualifier. A
 * locale country other than US or GB is returned at once; for those two, the SIM and then the
 * network country are tried. A locale with no region maps its language to a country. With
 * isCallReq true and no country found, a prompt is counted and the result is sent on resume.
 */
package mygame.plugin.util;

import static mygame.plugin.util.GameUtilTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceUtilTest.ShadowUkGeocoder.class)
public class DeviceUtilTest {

    /** The device's geocoding service is absent here: every location is in the UK. */
    @Implements(Geocoder.class)
    public static class ShadowUkGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Lowercase gb here shows that the geocoder's code is upper-cased, since GB reaches
            // Unity in the granted test.
            Address address = new Address(Locale.UK);
            address.setCountryCode("gb");
            return Collections.singletonList(address);
        }
    }

    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void localeCountryIsReturnedAndSentToUnity() {
        // FR is both returned and sent to Unity in the same call, without waiting for a resume.
        assertEquals("FR", GameUtil.getCountryCode(activity, true));
        assertTrue(logged("Unity", "GameHelper.HandleGetCountryCode(FR)"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void usLocaleFallsToTheSimThenTheNetwork() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("gb");
        assertEquals("GB", GameUtil.getCountryCode(activity, false));

        // An empty SIM ISO counts as none, so the network country is used.
        shadowOf(telephony).setSimCountryIso("");
        shadowOf(telephony).setNetworkCountryIso("de");
        assertEquals("DE", GameUtil.getCountryCode(activity, false));
        assertTrue(logged("Unity", "GameHelper.HandleGetCountryCode(DE)"));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void britishLocaleFallsToTheSimToo() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("fr");
        assertEquals("FR", GameUtil.getCountryCode(activity, false));
    }

    @Test
    @Config(qualifiers = "vi")
    public void languageGivesTheCountryWhenTheLocaleHasNoRegion() {
        // The locale has no region, so the language vi is mapped to the country VN.
        assertEquals("VN", GameUtil.getCountryCode(activity, false));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void refusedPromptSendsTheLocaleOnResumeAndIsNotAskedAgain() {
        // With no SIM or network country and isCallReq true, the call returns 2 instead of a code,
        // counts one prompt under count_request_per and sends nothing yet.
        assertEquals("2", GameUtil.getCountryCode(activity, true));
        assertEquals(1, PreUtil.getInt(activity, "count_request_per", 0));
        assertFalse(logged("Unity", "GameHelper.HandleGetCountryCode(US)"));

        // Resuming without the permission granted sends the locale country US.
        controller.pause().resume();
        assertTrue(logged("Unity", "GameHelper.HandleGetCountryCode(US)"));

        // Once a prompt has been counted, a second call with isCallReq true returns the locale
        // country instead of prompting again.
        assertEquals("US", GameUtil.getCountryCode(activity, true));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void grantedPromptSendsTheLastKnownLocationCountryOnResume() {
        assertEquals("2", GameUtil.getCountryCode(activity, true));

        // Granting before the resume makes the resume path read the last known passive-provider
        // location, which the shadow Geocoder turns into gb.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.1);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
        controller.pause().resume();

        assertTrue(logged("Unity", "GameHelper.HandleGetCountryCode(GB)"));
    }

    @Test
    public void adsIdFailsWithoutPlayServicesAndReachesUnityOnlyWhileTheActivityLives() throws Exception {
        GameUtil.getAdsIdentify(activity);
        // The lookup runs off the main thread, so this polls up to 100 times at 100 ms each, ten
        // seconds in all, for its failure log.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("mysdk").stream().noneMatch(item -> item.msg.startsWith("getAdsIdentify ex=")); i++) {
            Thread.sleep(100);
        }
        assertTrue(ShadowLog.getLogsForTag("mysdk").stream().anyMatch(item -> item.msg.startsWith("getAdsIdentify ex=")));

        DeviceUtil.getInstance().onGetAdsIdentify("id-1");
        assertTrue(logged("Unity", "GameHelper.HandleGetAdsIdentify(id-1)"));
        // After destroy, a late result must not reach Unity.
        controller.pause().stop().destroy();
        DeviceUtil.getInstance().onGetAdsIdentify("id-2");
        assertFalse(logged("Unity", "GameHelper.HandleGetAdsIdentify(id-2)"));
    }
}
