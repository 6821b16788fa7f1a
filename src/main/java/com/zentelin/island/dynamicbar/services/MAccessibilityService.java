/*
 * Turns the accessibility service off when it is started with an int extra of 0. Any other start
 * goes to the default handling, and accessibility events and interrupts are ignored.
 */
package com.zentelin.island.dynamicbar.services;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service. PermissionsActivity.stopService sends it an int message by
 * startService; 0 turns it off.
 */
public class MAccessibilityService extends AccessibilityService {

    public static final String EXTRA_MESSAGE = "com.control.center.intent.MESSAGE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra reads as -1, so only an explicit 0 turns the service off. A null intent
        // also falls through to the default handling.
        if (intent != null && intent.getIntExtra(EXTRA_MESSAGE, -1) == 0) {
            disableSelf();
            stopSelf();
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
