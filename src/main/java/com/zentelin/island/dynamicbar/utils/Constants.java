/*
 * Gathers stateless helpers for the permission screen: the runtime permission arrays, a permission
 * check, writes of the notif and control_enabled flags, and a lookup of whether
 * MAccessibilityService is enabled. Each call reads or writes the default shared preferences or
 * the secure settings afresh, so results follow changes the user made elsewhere.
 */
package com.zentelin.island.dynamicbar.utils;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.zentelin.island.dynamicbar.services.MAccessibilityService;

import pub.devrel.easypermissions.EasyPermissions;

public class Constants {

    public static final String[] BLUETOOTH_PERMISSION = {Manifest.permission.BLUETOOTH_CONNECT};
    public static final String[] PHONE_STATE_PERMISSION = {Manifest.permission.READ_PHONE_STATE};

    public static boolean hasPermissions(Context context, String... permissions) {
        return EasyPermissions.hasPermissions(context, permissions);
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences update at once, so a
     * later read in this process sees the new value.
     */
    public static void setNotif(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notif", enabled).apply();
    }

    public static void setControlEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("control_enabled", enabled).apply();
    }

    /**
     * True when the secure setting's colon-separated list of enabled accessibility services names
     * MAccessibilityService, in its full or short form.
     */
    public static boolean checkAccessibilityEnabled(Context context) {
        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName service = new ComponentName(context, MAccessibilityService.class);
        if (services != null) {
            for (String name : services.split(":")) {
                // Each entry is a flattened component name, and unflattenFromString expands a
                // leading dot, so both full and short forms match. An entry that cannot be parsed
                // yields null, which equals() rejects.
                if (service.equals(ComponentName.unflattenFromString(name))) {
                    return true;
                }
            }
        }
        return false;
    }
}
