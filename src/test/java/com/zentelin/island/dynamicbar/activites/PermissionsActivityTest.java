/*
 * Drives PermissionsActivity under Robolectric and checks its permission screen. It covers the
 * launch intent, the styled title, each row's tick and Allow button, the request codes sent, the
 * toast and app-settings dialog on denial, the two toggles with their dialogs, and the Next button
 * that opens HomeActivity. Helpers grant runtime permissions through the shadow application and
 * write the secure settings that list enabled services. A test sets this state before launch, or
 * before a pause/resume, so that the activity re-reads it.
 */
package com.zentelin.island.dynamicbar.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.zentelin.island.dynamicbar.R;
import com.zentelin.island.dynamicbar.services.MAccessibilityService;
import com.zentelin.island.dynamicbar.services.NotificationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    /**
     * Permissions and secure settings set on this application are what the activity under test
     * sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** AppCompat keeps the night mode in static state: reset it so each test follows the system. */
    @After
    public void followSystemNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Starts the launcher activity the way the launcher does: from the manifest's MAIN intent. */
    private ActivityController<PermissionsActivity> launch() {
        // Takes the MAIN intent from the manifest, so the assert fails if another activity becomes
        // the launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PermissionsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so onResume has already
        // checked the permissions when the activity is returned.
        return Robolectric.buildActivity(PermissionsActivity.class, intent).setup();
    }

    /**
     * Every PermissionItem row inflates the same child ids, so the row id limits the lookup to one
     * row.
     */
    private static View row(PermissionsActivity activity, int rowId, int viewId) {
        return activity.findViewById(rowId).findViewById(viewId);
    }

    private static AlertDialog clickToggle(PermissionsActivity activity, int toggleId) {
        activity.findViewById(toggleId).performClick();
        // Returns the dialog the toggle click opened, or null if the click showed none.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickDialog(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // AlertDialog buttons deliver the click and the dismissal through a handler, so the main
        // looper is idled before the test checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Grants the three runtime permissions and lists MAccessibilityService as enabled. The
     * notification listener is listed only when the flag is true; otherwise its setting is cleared
     * to null.
     */
    private void enableAll(boolean notificationListener) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        String pkg = app.getPackageName() + "/";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, pkg + MAccessibilityService.class.getName());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", notificationListener ? pkg + NotificationService.class.getName() : null);
    }

    @Test
    public void launcherOpensPermissionsScreen() {
        // With only the microphone granted, its row must show the tick while Bluetooth's stays
        // hidden and Next stays disabled.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionsActivity activity = launch().get();

        CharSequence title = ((TextView) activity.findViewById(R.id.appNameText)).getText();
        assertEquals("Welcome to Dynamic Bar", title.toString());
        // The title must carry one ForegroundColorSpan, covering exactly "Bar", with colour
        // 0xFFFF9800.
        ForegroundColorSpan[] spans = ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals("Bar", title.subSequence(((Spanned) title).getSpanStart(spans[0]), ((Spanned) title).getSpanEnd(spans[0])).toString());
        assertEquals(0xFFFF9800, spans[0].getForegroundColor());
        assertEquals(View.VISIBLE, row(activity, R.id.microphone_permission, R.id.permission_check).getVisibility());
        assertEquals(View.GONE, row(activity, R.id.bluetooth_permission, R.id.permission_check).getVisibility());
        assertFalse(activity.next_btn.isEnabled());

        // Prints the screen as text: each row's label, followed by granted or [Allow].
        System.out.println("PermissionsActivity shows: " + title);
        int[] rows = {R.id.bluetooth_permission, R.id.phone_permission, R.id.microphone_permission, R.id.island_drawing_permission, R.id.island_notification_permission};
        for (int id : rows) {
            System.out.println("  " + ((TextView) row(activity, id, R.id.permission_label)).getText()
                    + (row(activity, id, R.id.permission_check).getVisibility() == View.VISIBLE ? ": granted" : ": [Allow]"));
        }
        System.out.println("  Next enabled: " + activity.next_btn.isEnabled());
    }

    @Test
    public void savedDarkModeTurnsNightModeOn() {
        // commit() writes synchronously, so the value is stored before the activity reads it
        // during create.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme_mode", "Dark Mode").commit();
        // Only created: the switch to night mode queues a recreation, which is not run here.
        Robolectric.buildActivity(PermissionsActivity.class).create();
        // The night mode is static, so the @After reset stops this YES from leaking into the other
        // tests.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void rowButtonRequestsPermissionAndGrantTicksRow() {
        PermissionsActivity activity = launch().get();
        row(activity, R.id.bluetooth_permission, R.id.permission_button).performClick();

        // The Bluetooth row must request with code 1001.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);

        // Robolectric does not answer the request, so the test grants the permission and feeds the
        // result by hand. The activity must recheck the grant for the row to get its tick.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, row(activity, R.id.bluetooth_permission, R.id.permission_check).getVisibility());
        assertTrue(activity.bluetoothPermissionGranted);
    }

    @Test
    public void bluetoothRowCountsAsGrantedBelowAndroid12() {
        enableAll(true);
        // SDK_INT is forced to R (Android 11), below the Android 12 level that introduced
        // BLUETOOTH_CONNECT. The activity must therefore count Bluetooth as granted despite the
        // denial, and with everything else enabled, Next turns on.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            ActivityController<PermissionsActivity> controller = launch();
            row(controller.get(), R.id.bluetooth_permission, R.id.permission_button).performClick();
            // Pause then resume makes onResume run its permission check again.
            controller.pause().resume();
            assertTrue(controller.get().bluetoothPermissionGranted);
            assertTrue(controller.get().next_btn.isEnabled());
        } finally {
            // Restored in finally so that the faked SDK level cannot leak into later tests when an
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void denialShowsToastAndPermanentDenialOpensAppSettingsDialog() {
        PermissionsActivity activity = launch().get();
        row(activity, R.id.microphone_permission, R.id.permission_button).performClick();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        // Cleared so that the null check below sees only activities started by the denial.
        shadowOf(activity).clearNextStartedActivities();
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // With rationale allowed, a denial counts as temporary and gives only a toast. With it
        // false on the second denial, EasyPermissions treats the denial as permanent and starts
        // its app-settings holder activity.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        activity.onRequestPermissionsResult(1003, request.requestedPermissions, denied);
        assertEquals("Required permission is not granted.!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        activity.onRequestPermissionsResult(1003, request.requestedPermissions, denied);
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, row(activity, R.id.microphone_permission, R.id.permission_check).getVisibility());
    }

    @Test
    public void bluetoothToggleAndPhoneStateAskThroughEasyPermissions() {
        PermissionsActivity activity = launch().get();
        activity.findViewById(R.id.toggle_bluetooth_access).performClick();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The toggle uses its own codes: 16 for Bluetooth and 15 for phone state, apart from the
        // rows' 1001 and 1003.
        assertEquals(16, request.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);

        // Rationale true makes EasyPermissions show permission_txt first. The request goes out
        // only after the dialog's positive button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        activity.accessPhoneStatePermision();
        // The rationale dialog appears asynchronously, so the main looper is idled before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_txt), ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        clickDialog(rationale, DialogInterface.BUTTON_POSITIVE);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(15, request.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
    }

    @Test
    public void accessibilityToggleShowsDisclosureOpensSettingsAndStopsService() {
        PermissionsActivity activity = launch().get();
        AlertDialog dialog = clickToggle(activity, R.id.toggle_enable);
        // Negative must close the disclosure without opening settings.
        clickDialog(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The next click must switch the service off: a 0 message goes to MAccessibilityService,
        // Next stays disabled, and the drawing row has no tick.
        activity.toggle_enable.performClick();
        Intent message = shadowOf(app).getNextStartedService();
        assertEquals(MAccessibilityService.class.getName(), message.getComponent().getClassName());
        assertEquals(0, message.getIntExtra("com.control.center.intent.MESSAGE", -1));
        assertFalse(activity.next_btn.isEnabled());
        assertEquals(View.GONE, row(activity, R.id.island_drawing_permission, R.id.permission_check).getVisibility());

        // Positive on a fresh disclosure must open accessibility settings, with the service's
        // flattened name under the fragment-args extra.
        clickDialog(clickToggle(activity, R.id.toggle_enable), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName() + "/" + MAccessibilityService.class.getName(), settings.getStringExtra(":settings:fragment_args_key"));
    }

    @Test
    public void notificationToggleOpensListenerSettingsAndStoresChoice() {
        PermissionsActivity activity = launch().get();
        clickDialog(clickToggle(activity, R.id.toggle_notification_access), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName() + "/" + NotificationService.class.getName(), settings.getStringExtra(":settings:fragment_args_key"));
        // Accepting the notification disclosure must also store notif as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notif", false));
    }

    @Test
    public void resumeEnablesNextOnlyOnceAllFivePermissionsHold() {
        // Everything but the notification listener is enabled, so only that row lacks its tick and
        // Next stays off.
        enableAll(false);
        ActivityController<PermissionsActivity> controller = launch();
        PermissionsActivity activity = controller.get();
        // The service is already on, so no consent dialog pops up by itself.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.next_btn.isEnabled());
        assertEquals(View.GONE, row(activity, R.id.island_notification_permission, R.id.permission_check).getVisibility());

        // Listing the listener and cycling pause/resume must enable Next, check the toggle, tick
        // both rows and write both flags as true.
        enableAll(true);
        controller.pause().resume();
        assertTrue(activity.next_btn.isEnabled());
        assertTrue(activity.toggle_enable.isChecked());
        assertEquals(View.VISIBLE, row(activity, R.id.island_drawing_permission, R.id.permission_check).getVisibility());
        assertEquals(View.VISIBLE, row(activity, R.id.island_notification_permission, R.id.permission_check).getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notif", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("control_enabled", false));
    }

    @Test
    public void nextOpensHomeActivityWithSlideAndFinishes() {
        enableAll(true);
        PermissionsActivity activity = launch().get();
        // Next must start HomeActivity with anim_right_in as the enter animation and finish this
        // screen.
        activity.next_btn.performClick();

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(R.anim.anim_right_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertTrue(activity.isFinishing());
        // The captured intent then builds HomeActivity to check its title text.
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals("Dynamic Bar", ((TextView) homeActivity.findViewById(R.id.home_title)).getText().toString());
    }

    @Test
    public void accessibilityServiceStopsOnMessageZero() {
        // Must send a startService intent to MAccessibilityService with the message extra set to
        // 0.
        PermissionsActivity.stopService(app, 0);
        Intent message = shadowOf(app).getNextStartedService();
        // Robolectric does not start services from sent intents, so the service is built with that
        // intent and onStartCommand is run by hand.
        MAccessibilityService service = Robolectric.buildService(MAccessibilityService.class, message).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
