// Stand-in for the ring vendor's SDK: a simulated ring for running the app; the real device is not rebuilt.
package com.yucheng.ycbtsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the bound ring (MAC, name, version) in memory and in SharedPreferences; an empty string clears. */
public class SPUtil {
    private static SharedPreferences prefs;
    private static volatile String mac;
    private static volatile String name;
    private static volatile String version;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("simulated_ring", Context.MODE_PRIVATE);
        mac = prefs.getString("mac", null);
        name = prefs.getString("name", null);
        version = prefs.getString("version", null);
    }

    public static void saveBindedDeviceMac(String value) {
        mac = save("mac", value);
        if (mac == null) version = save("version", null);
    }

    public static void saveBindedDeviceName(String value) { name = save("name", value); }

    public static void saveBindedDeviceVersion(String value) { version = save("version", value); }

    public static String getBindedDeviceMac() { return mac; }

    public static String getBindedDeviceName() { return name; }

    public static String getBindedDeviceVersion() { return version; }

    private static String save(String key, String value) {
        String v = value == null || value.isEmpty() ? null : value;
        if (prefs != null) prefs.edit().putString(key, v).apply();
        return v;
    }
}
