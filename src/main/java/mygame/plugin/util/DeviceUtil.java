/*
 * Works out a two-letter country code and a language code on Android and sends results to the
 * GameHelper object in Unity through reflection. getCountryCode tries the locale country first,
 * then the SIM or network country, then the country of a geocoded last-known location, and falls
 * back to a code taken from the locale or its language. When location permission must be asked
 * for, it returns "2" at once, sets statusGetCountrycode to 1 and registers for activity lifecycle
 * callbacks; onActivityResumed then finishes the lookup and sends the code. Every public entry
 * point sets mActivity before the helpers run, and the shared instance keeps that state and the
 * permission lists between the two steps.
 */
package mygame.plugin.util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One shared instance is needed because the lifecycle callback registered during a permission
 * request must see the same permission lists and status flag that the request set.
 */
public class DeviceUtil implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "mysdk";

    /**
     * 0 when idle and 1 while a permission request is pending. onActivityResumed reports a country
     * code only when it sees 1, and it resets the flag to 0 so the result is sent once.
     */
    private int statusGetCountrycode = 0;
    private static DeviceUtil Instance;
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static DeviceUtil getInstance() {
        if (Instance == null) {
            Instance = new DeviceUtil();
        }
        return Instance;
    }

    /**
     * Every helper reads resources, system services and permissions through this activity, so each
     * public entry point must set it before calling them.
     */
    private Activity mActivity;

    /**
     * Returns the country code found at once, or "2" when a location permission request was
     * started; on every other path the returned value is also sent to Unity through
     * HandleGetCountryCode. isCallReqPer allows asking for location permission, but only while the
     * count_request_per value kept by PreUtil is still 0.
     */
    public String getCountryCode(Activity activity, boolean isCallReqPer) {
        try {
            mActivity = activity;

            // Clears a pending flag left by an earlier call, so a resume that arrives afterwards
            // does not report a stale result.
            statusGetCountrycode = 0;
            // Locale country without the language fallback. US and GB (the United Kingdom) are not
            // accepted here; they fall through to the SIM, network and location checks.
            String countryCode = getCountryCodeCase1(false);
            // Example: a fr_FR locale gives "FR" and returns here at once, while en_US gives "US",
            // which is skipped so the SIM check runs next.
            if (countryCode != null &&
                    countryCode.length() > 0
                    && !countryCode.toUpperCase().equals("US")
                    && !countryCode.toUpperCase().equals("GB")) {
                callUnity("GameHelper", "HandleGetCountryCode", countryCode);
                return countryCode;
            }

            // SIM or network country is accepted as is, including US and GB.
            countryCode = getCountryCodeCase2();
            if (countryCode != null && countryCode.length() > 0) {
                callUnity("GameHelper", "HandleGetCountryCode", countryCode);
                return countryCode;
            }

            // Runtime permissions exist only from API 23; on older devices the location lookup
            // runs directly without asking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int numberReq = 0;
                boolean requestPermissions = isCallReqPer;

                if (isCallReqPer) {
                    numberReq = PreUtil.getInt(mActivity, "count_request_per", 0);
                    // After one earlier request, for example count_request_per = 1, the user is
                    // not asked again and the locale result with the language fallback is used
                    // instead.
                    if (numberReq >= 1) {
                        requestPermissions = false;
                    }
                }

                if (!requestPermissions) {
                    // Passing true replaces an empty locale country with a code derived from the
                    // language, so this path still returns something for most locales.
                    countryCode = getCountryCodeCase1(true);
                    callUnity("GameHelper", "HandleGetCountryCode", countryCode);
                    return countryCode;
                } else {
                    // The lists are fields because onActivityResumed reads permissionsToRequest
                    // later; clearing them drops entries left over from an earlier call.
                    permissions.clear();
                    permissionsRejected.clear();
                    permissionsToRequest.clear();
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

                    for (int j = 0; j < permissions.size(); j++) {
                        if (!hasPermission(permissions.get(j))) {
                            permissionsToRequest.add(permissions.get(j));
                        }
                    }

                    // Only permissions not yet granted are requested; if both are already granted,
                    // the location lookup runs right away.
                    if (permissionsToRequest.size() > 0) {
                        locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
                        // The count is stored before the dialog appears, so even a request the
                        // user never answers uses up the single attempt.
                        PreUtil.setInt(mActivity, "count_request_per", numberReq+1);
                        mActivity.requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
                        // The permission dialog pauses the activity, so its next resume tells that
                        // the dialog closed; onActivityResumed uses this in place of a permission
                        // result callback.
                        mActivity.getApplication().registerActivityLifecycleCallbacks(this);
                        statusGetCountrycode = 1;
                        // A marker for the caller only; the real code reaches Unity later through
                        // HandleGetCountryCode.
                        return "2";
                    } else {
                        countryCode = getCountryCodeCase3();
                        if (countryCode == null || countryCode.length() == 0) {
                            countryCode = getCountryCodeCase1(true);
                        }
                        callUnity("GameHelper", "HandleGetCountryCode", countryCode);
                        return countryCode;
                    }
                }
            } else {
                countryCode = getCountryCodeCase3();
                if (countryCode == null || countryCode.length() == 0) {
                    countryCode = getCountryCodeCase1(true);
                }
                callUnity("GameHelper", "HandleGetCountryCode", countryCode);
                return countryCode;
            }

        } catch (Exception e1) {
            // A failure anywhere above still reports a code, built from the locale and language
            // only.
            String countryCode = getCountryCodeCase1(true);
            callUnity("GameHelper", "HandleGetCountryCode", countryCode);
            return countryCode;
        }
    }

    /**
     * Returns the lowercased language of the first configured locale, for example "en"; on any
     * exception it returns "" and nothing is sent to Unity.
     */
    public String getLanguageCode(Activity activity) {
        try {
            Log.d(TAG, "getLanguageCode");
            mActivity = activity;

            String lang;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = mActivity.getResources().getConfiguration().getLocales();
                lang = localeList.get(0).getLanguage();
            } else {
                lang = mActivity.getResources().getConfiguration().locale.getLanguage();
            }

            Log.d(TAG, "getLanguageCode=" + lang);
            return lang.toLowerCase();

        } catch (Exception ex) {
            Log.d(TAG, "getLanguageCode ex=" + ex.toString());
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * The id is read off the main thread, which the library refuses, and reaches Unity through
     * onGetAdsIdentify.
     */
    public void getAdsIdentify(final Activity activity) {
        Log.d(TAG, "getAdsIdentify");
        mActivity = activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onGetAdsIdentify(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId());
                } catch (Exception ex) {
                    Log.d(TAG, "getAdsIdentify ex=" + ex.toString());
                }
            }
        }).start();
    }

    /**
     * Runs on the background thread started by getAdsIdentify; the id is dropped if no activity
     * was set or that activity has been destroyed.
     */
    public void onGetAdsIdentify(String advertisingId) {
        if (mActivity != null) {
            if (mActivity.isDestroyed()) {
                return;
            } else {
                Log.d(TAG, "onGetAdsIdentify call unity");
                callUnity("GameHelper", "HandleGetAdsIdentify", advertisingId);
            }
        }
    }

    /**
     * Reads the language and country of the first locale and returns the country upper-cased, so
     * "us" becomes "US". With isCheckLangCode and an empty country the language is mapped instead,
     * so a plain "vi" locale yields "VN". Any exception gives "".
     */
    private String getCountryCodeCase1(boolean isCheckLangCode)
    {
        try
        {
            String lang = "";
            String countrycode = "";
            Log.d(TAG, "getCountryCode case1");
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                LocaleList localeList = mActivity.getResources().getConfiguration().getLocales();
                lang = localeList.get(0).getLanguage();
                countrycode = localeList.get(0).getCountry();
            }
            else
            {
                lang = mActivity.getResources().getConfiguration().locale.getLanguage();
                countrycode = mActivity.getResources().getConfiguration().locale.getCountry();
            }
            // Simplified Chinese is looked up by language and script, as "zh-hans".
            if (lang.equals("zh") && mActivity.getResources().getConfiguration().locale.getScript().equals("Hans"))
            {
                lang = "zh-hans";
            }
            
            if ((countrycode == null || countrycode.length() == 0) && isCheckLangCode)
            {
                Log.d(TAG, "getCountryCode case1 lang=" + lang);
                countrycode = getCountryCodeFromLangCode(lang);
            }
            
            Log.d(TAG, "getCountryCode case1=" + countrycode);
            
            // Upper-casing here also covers codes derived from the language, which come back
            // lowercase, for example "ae" becomes "AE".
            countrycode = countrycode.toUpperCase();
            
            return countrycode;
            
        } catch (Exception ex)
        {
            Log.d(TAG, "getCountryCode case1 ex=" + ex.toString());
            ex.printStackTrace();
        }
        Log.d(TAG, "getCountryCode case1 1");
        return "";
    }

    /**
     * Tries the SIM country first, then either the CDMA home operator or the network country
     * depending on phone type. A value counts only if it has exactly two characters; otherwise ""
     * is returned.
     */
    private String getCountryCodeCase2()
    {
        try
        {
            String countrycode = "";
            Log.d(TAG, "getCountryCode case2");
            TelephonyManager manager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null)
            {
                countrycode = manager.getSimCountryIso();
                if (countrycode != null && countrycode.length() == 2)
                {
                    countrycode = countrycode.toUpperCase();
                    Log.d(TAG, "getCountryCode case2=" + countrycode);
                    return countrycode;
                }

                
                // On CDMA phones the country comes from a system property read by
                // getCDMACountryIso, and not from the network country.
                if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
                {
                    countrycode = getCDMACountryIso();
                }
                else
                {
                    countrycode = manager.getNetworkCountryIso();
                }

                if (countrycode != null && countrycode.length() == 2)
                {
                    countrycode = countrycode.toUpperCase();
                    Log.d(TAG, "getCountryCode case2 1=" + countrycode);
                    return countrycode;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e(TAG, "getCountryCode case2 err=" + ex.toString());
        }
        Log.d(TAG, "getCountryCode case2 2");
        return "";
    }

    /**
     * Reads a system property through reflection on the SystemProperties class, parses its first
     * three characters as a number and maps that number to a country code with the switch below.
     * Any number that is not listed gives "".
     */
    private static String getCDMACountryIso()
    {
        String countryCode = "";
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getProperty = systemProperties.getMethod("get", String.class);
            String cdmaHome = (String) getProperty.invoke(systemProperties, "ro.cdma.home.operator.numeric");
            // A property shorter than three characters throws StringIndexOutOfBoundsException, and
            // a non-numeric one throws NumberFormatException. Neither is caught here, so both
            // reach the catch in getCountryCodeCase2, which returns "".
            int mcc = Integer.parseInt(cdmaHome.substring(0, 3));
            

            switch (mcc) {
                case 232:
                    countryCode = "AT";
                    break;
                case 204:
                    countryCode = "NL";
                    break;
                case 330:
                    countryCode = "PR";
                    break;
                case 310:
                case 311:
                case 312:
                case 316:
                    countryCode = "US";
                    break;
                case 434:
                    countryCode = "UZ";
                    break;
                case 450:
                    countryCode = "KR";
                    break;
                case 455:
                    countryCode = "MO";
                    break;
                case 460:
                    countryCode = "CN";
                    break;
                case 262:
                    countryCode = "DE";
                    break;
                case 255:
                    countryCode = "UA";
                    break;
                case 634:
                    countryCode = "SD";
                    break;
                case 619:
                    countryCode = "SL";
                    break;
                case 414:
                    countryCode = "MM";
                    break;
                case 283:
                    countryCode = "AM";
                    break;
                case 247:
                    countryCode = "LV";
                    break;
                default:
                    break;
            }

        } catch (ClassNotFoundException ignored) {
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        } catch (NullPointerException ignored) {
        }
        return countryCode;
    }

    /**
     * Maps a few language codes to a lowercase country code, for example "ar" to "ae" and
     * "zh-hans" to "cn". Any other language, including "", is returned lowercased and otherwise
     * unchanged, so callers then get the language code in place of a country.
     */
    private static String getCountryCodeFromLangCode(String langCode) {

        if (langCode == null) {
            langCode = "";
        }

        try {
            langCode = langCode.toLowerCase();
            switch (langCode) {
                case "vi":
                    langCode = "vn";
                    break;
                case "ca":
                    langCode = "ad";
                    break;
                case "ar":
                    langCode = "ae";
                    break;
                case "fa":
                case "ps":
                    langCode = "af";
                    break;
                case "sq":
                    langCode = "al";
                    break;
                case "hy":
                    langCode = "am";
                    break;
                case "zh-hans":
                    langCode = "cn";
                    break;
            }
        } catch (Exception ignored) {

        }
        return langCode;
    }

    //life cycle
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    /**
     * Runs on the next resume of any activity after registration. The callback is removed first so
     * it fires only once for each request.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        try {
            Log.d(TAG, "onActivityResumed");
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            
            if (statusGetCountrycode == 1)
            {
                statusGetCountrycode = 0;
                // A permission still not granted after the dialog counts as rejected, and the
                // location lookup runs only when none was rejected.
                for (String perm : permissionsToRequest) {
                    if (!hasPermission(perm)) {
                        permissionsRejected.add(perm);
                    }
                }
                
                String countryCode = "";
                if (permissionsRejected.size() == 0)
                {
                    Log.d(TAG, "per ok");
                    countryCode = getCountryCodeCase3();
                    if (countryCode == null || countryCode.length() == 0)
                    {
                        countryCode = getCountryCodeCase1(true);
                    }
                }
                else
                {
                    countryCode = getCountryCodeCase1(true);
                }
                
                callUnity("GameHelper", "HandleGetCountryCode", countryCode);
            }
            
        } catch (Exception ex)
        {
            // On failure the callback is still removed and, if a request was pending, a
            // locale-based code is sent so the pending request still gets an answer.
            ex.printStackTrace();
            try
            {
                mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            } catch (Exception ex2) {}
            
            if (statusGetCountrycode == 1)
            {
                statusGetCountrycode = 0;
                String countryCode = getCountryCodeCase1(true);
                callUnity("GameHelper", "HandleGetCountryCode", countryCode);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
    
    /**
     * Finds UnityPlayer by reflection, so no compile-time Unity dependency is needed. Any failure,
     * such as the class being absent, is ignored without a log.
     */
    private void callUnity(String className, String funName, String mess)
    {
        try
        {
            Class<?> classUnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method messageMethod = classUnityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            
            messageMethod.invoke(null, className, funName, mess);
        }
        catch (Exception e) { }
    }

    //==================================== GET LOCATION =============================

    private static final int ALL_PERMISSIONS_RESULT = 1011;
    /**
     * Permissions not yet granted when the request was made; onActivityResumed checks each of them
     * again after the dialog.
     */
    private ArrayList<String> permissionsToRequest = new ArrayList<>();
    private ArrayList<String> permissionsRejected = new ArrayList<>();
    private ArrayList<String> permissions = new ArrayList<>();
    /**
     * Set when permissions are requested, or on first use in getCountryCodeCase3.
     */
    LocationManager locationManager;
    
    private ArrayList<String> permissionsToRequest(ArrayList<String> wantedPermissions) {
        ArrayList<String> result = new ArrayList<>();

        for (String perm : wantedPermissions) {
            if (!hasPermission(perm)) {
                result.add(perm);
            }
        }
        return result;
    }
    

    
    /**
     * Below API 23 permissions are granted at install time, so this returns true without checking.
     */
    private boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mActivity.checkSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Reverse-geocodes the passive provider's last known fix and returns the upper-cased country
     * of the first address. With no stored fix, or when a step throws, for example without
     * permission or with an empty address list, it returns "".
     */
    private String getCountryCodeCase3()
    {
        try
        {
            Log.d(TAG, "getCountryCode case3");
            Location location = null;

            // the manager is only created when permissions get requested
            if (locationManager == null) {
                locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
            }
        
            // The passive provider only returns a fix that some other request has already
            // obtained; no new location request is made here.
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            
            
            if (location != null){
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();
                Geocoder geocoder = new Geocoder(mActivity, Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

                String countrycode = addresses.get(0).getCountryCode();
                countrycode = countrycode.toUpperCase();
                Log.d(TAG, "getCountryCode case3="+countrycode);
                return countrycode;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e(TAG, "getCountryCode case3 err="+ex.toString());
        }
        Log.d(TAG, "getCountryCode case3 1");
        return "";
    }
}
