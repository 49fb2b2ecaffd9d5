/*
 * Collects device identifiers and properties: IMSI, an id for the device, the model, the SIM
 * operator, and static checks for a light sensor, emulator build properties and x86 ABIs. Every
 * TelephonyManager call sits inside a try block, so a refused permission or a missing service
 * gives an empty or fallback value and never an exception. getDeviceId tries three sources in
 * order and stores the last one in SharedPreferences, so it returns the same value on later calls.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.UUID;

/**
 * Identifiers and facts of the device, sent with requests. Where the system hides the IMEI/IMSI
 * (Android 10 and later), the ids fall back to ANDROID_ID, then to an id made once and kept.
 */
public class DeviceInfo {

    private final Context context;
    private final TelephonyManager telephony;

    public DeviceInfo(Context context) {
        this.context = context;
        // On devices with no telephony this can be null; the calls on it then throw inside their
        // try blocks and fall back.
        this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The SIM's subscriber id (IMSI); "" when it cannot be read. */
    public String getImsi() {
        try {
            String id = telephony.getSubscriberId();
            // Both null and a thrown exception turn into "", so callers never get null.
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    /** The IMEI, or a stable id of this installation when it cannot be read. */
    public String getDeviceId() {
        String id = null;
        try {
            id = telephony.getDeviceId();
        } catch (Exception e) {
        }
        // Any id shorter than 5 characters, such as "" or "0", counts as unreadable and moves on
        // to the next source.
        if (id == null || id.length() < 5)
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() < 5) {
            SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
            id = prefs.getString("id", null);
            if (id == null) {
                // A UUID has 32 hex digits once the dashes are removed; the first 16 are kept.
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                // commit writes at once, so the next call reads the same id instead of making a
                // new one; the id lasts until the app's data is cleared.
                prefs.edit().putString("id", id).commit();
            }
        }
        return id;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getSimOperator() {
        try {
            return telephony.getSimOperator();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean hasNoLightSensor(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Also true when the system gives no sensor service.
        return sm == null || sm.getDefaultSensor(Sensor.TYPE_LIGHT) == null;
    }

    public static boolean isEmulator() {
        // A match on any one of these build strings returns true.
        return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    public static boolean isIntelOrAmdCpu() {
        // Matches both "x86" and "x86_64".
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.startsWith("x86"))
                return true;
        }
        return false;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
