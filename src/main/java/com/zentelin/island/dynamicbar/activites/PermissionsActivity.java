/*
 * Onboarding screen that walks the user through five grants: the Bluetooth-connect, phone-state
 * and microphone runtime permissions, the accessibility service and notification-listener access.
 * Each grant has a PermissionItem row whose check image mirrors its state. onCreate binds the
 * rows, reads the current runtime-permission state without prompting and wires row taps and
 * toggles to request flows or consent dialogs that open system settings. Runtime results come back
 * through onRequestPermissionsResult into EasyPermissions, which calls the callbacks and annotated
 * methods here. onResume re-reads the settings-based grants on every return and enables next_btn
 * once all three boolean flags and both services are on.
 */
package com.zentelin.island.dynamicbar.activites;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zentelin.island.dynamicbar.R;
import com.zentelin.island.dynamicbar.helper.BaselineGridTextView;
import com.zentelin.island.dynamicbar.helper.PermissionItem;
import com.zentelin.island.dynamicbar.helper.SharedPref;
import com.zentelin.island.dynamicbar.services.MAccessibilityService;
import com.zentelin.island.dynamicbar.services.NotificationService;
import com.zentelin.island.dynamicbar.utils.Constants;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class PermissionsActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    private static final int REQUEST_BLUETOOTH_PERMISSION = 1001;
    private static final int REQUEST_MICROPHONE_PERMISSION = 1003;
    private static final int REQUEST_PHONE_PERMISSION = 1002;

    Context mContext;
    BaselineGridTextView appNameText;
    Typeface typefaceBold;
    TextView tv_enable_notification, lockScreen;
    public MaterialButton next_btn;
    public ToggleButton toggle_enable, toggle_notification;
    SharedPref sharedPref;
    /**
     * Permission rows: each one owns a check image shown when granted and a click callback set in
     * onCreate.
     */
    PermissionItem island_drawing_permission, enable_notification_permission, near_by_device, phone_permission, microphone_permission;
    NotificationManager notificationManager;

    /**
     * Runtime-permission flags. They are set by the check and request methods and
     * onPermissionsGranted, and read together in onResume to decide whether next_btn becomes
     * enabled.
     */
    public boolean bluetoothPermissionGranted, phonePermissionGranted, microphonePermissionGranted;


    /**
     * Delivers the message to MAccessibilityService as an intent extra through startService. Any
     * failure to start the service is swallowed.
     */
    public static void stopService(Context context, int message) {
        try {
            // The message rides under a fixed extra key; the accessibility toggle sends 0 when it
            // is switched off.
            context.startService(new Intent(context, MAccessibilityService.class).putExtra("com.control.center.intent.MESSAGE", message));
        } catch (Throwable unused) {
        }
    }

    @AfterPermissionGranted(REQUEST_BLUETOOTH_PERMISSION)
    private void methodRequiresBluetoothPermission() {
        // Below API 31 (S) BLUETOOTH_CONNECT is unknown and counts as granted, as in onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || EasyPermissions.hasPermissions(this, Manifest.permission.BLUETOOTH_CONNECT)) {
            // Have permission, do the thing!
            Log.d("PermissionsActivity", "Bluetooth permission granted");
            near_by_device.setCheckImage(View.VISIBLE);
            bluetoothPermissionGranted = true;
        } else {
            // Request one permission
            near_by_device.setCheckImage(View.GONE);
            bluetoothPermissionGranted = false;
            // The result arrives in onRequestPermissionsResult under code 1001 and is forwarded to
            // EasyPermissions from there.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_PERMISSION);
        }
    }

    @AfterPermissionGranted(REQUEST_BLUETOOTH_PERMISSION)
    private void methodRequiresBluetoothPermissionCheck() {
        // Below API 31 (S) BLUETOOTH_CONNECT is unknown and counts as granted, as in onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || EasyPermissions.hasPermissions(this, Manifest.permission.BLUETOOTH_CONNECT)) {
            near_by_device.setCheckImage(View.VISIBLE);
            bluetoothPermissionGranted = true;
        } else {
            near_by_device.setCheckImage(View.GONE);
            bluetoothPermissionGranted = false;
        }
    }


    @AfterPermissionGranted(REQUEST_PHONE_PERMISSION)
    private void methodRequiresPhonePermissionCheck() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE)) {
            phone_permission.setCheckImage(View.VISIBLE);
            phonePermissionGranted = true;
        } else {
            phone_permission.setCheckImage(View.GONE);
            phonePermissionGranted = false;
        }
    }

    @AfterPermissionGranted(REQUEST_MICROPHONE_PERMISSION)
    private void methodRequiresMicrophonePermissionCheck() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            microphone_permission.setCheckImage(View.VISIBLE);
            microphonePermissionGranted = true;
        } else {
            microphone_permission.setCheckImage(View.GONE);
            microphonePermissionGranted = false;
        }
    }

    @AfterPermissionGranted(REQUEST_PHONE_PERMISSION)
    private void methodRequiresPhonePermission() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE)) {
            // Have permission, do the thing!
            phone_permission.setCheckImage(View.VISIBLE);
            phonePermissionGranted = true;
        } else {
            // Request one permission
            phone_permission.setCheckImage(View.GONE);
            phonePermissionGranted = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_PERMISSION);
        }
    }

    @AfterPermissionGranted(REQUEST_MICROPHONE_PERMISSION)
    private void methodRequiresMicrophonePermission() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            // Have permission, do the thing!

            microphone_permission.setCheckImage(View.VISIBLE);
            microphonePermissionGranted = true;
        } else {
            // Request one permission
            microphone_permission.setCheckImage(View.GONE);
            microphonePermissionGranted = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE_PERMISSION);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate and setContentView, so the window is set
        // up before any content is attached.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        mContext = this;
        near_by_device = findViewById(R.id.bluetooth_permission);
        phone_permission = findViewById(R.id.phone_permission);
        microphone_permission = findViewById(R.id.microphone_permission);
        island_drawing_permission = findViewById(R.id.island_drawing_permission);
        enable_notification_permission = findViewById(R.id.island_notification_permission);
        // The rows are bound above and must be non-null here, because these checks write their
        // check images; running them before the click wiring sets the initial state with no
        // prompts.
        methodRequiresBluetoothPermissionCheck();
        methodRequiresPhonePermissionCheck();
        methodRequiresMicrophonePermissionCheck();
        near_by_device.setButtonClick(this::methodRequiresBluetoothPermission);
        phone_permission.setButtonClick(this::methodRequiresPhonePermission);
        microphone_permission.setButtonClick(this::methodRequiresMicrophonePermission);
        // Row taps for the two settings-based grants go through performClick, which flips the
        // toggle and fires its listener below. Tapping a row whose toggle is already on therefore
        // switches it off.
        island_drawing_permission.setButtonClick(() -> toggle_enable.performClick());
        enable_notification_permission.setButtonClick(() -> toggle_notification.performClick());
        appNameText = findViewById(R.id.appNameText);
        setupTitle(appNameText);
        sharedPref = new SharedPref(PermissionsActivity.this);
        // Stored theme strings map to night modes; any other value, including an unset one,
        // follows the system setting.
        if (sharedPref.loadThemeMode().equals("Dark Mode")) {

            AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES);
        } else if (sharedPref.loadThemeMode().equals("Light Mode")) {

            AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
        setFullScreen();
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        lockScreen = findViewById(R.id.textViewLockscreen);
        tv_enable_notification = findViewById(R.id.tv_enable_notification);
        next_btn = findViewById(R.id.next_btn);
        toggle_enable = findViewById(R.id.toggle_enable);
        toggle_notification = findViewById(R.id.toggle_notification_access);
        // The bold face is loaded from the app's assets folder and applied to the two section
        // labels.
        typefaceBold = Typeface.createFromAsset(mContext.getAssets(), "sf_pro.otf");
        lockScreen.setTypeface(typefaceBold);
        tv_enable_notification.setTypeface(typefaceBold);
        // Turning the accessibility toggle on asks for consent and then opens settings. Turning it
        // off sends message 0 to the service, disables next_btn and hides the row's check.
        toggle_enable.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                // onResume checks it when the service is already on, which needs no consent.
                if (Constants.checkAccessibilityEnabled(mContext)) {
                    return;
                }
                // Dismissing with Cancel leaves the toggle checked. The state is corrected only
                // when onResume next sees accessibility still off.
                new MaterialAlertDialogBuilder(PermissionsActivity.this)
                        .setTitle("Accessibility Permission Disclosure & Consent")
                        .setMessage("This app needs to be activated in accessibility service to show Dynamic island view on top of the mobile screen.\n\n1- This application does not collect or share any user data.\n\n2- This application does not store any sort of user data.")
                        .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                enableLock();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setIcon(R.drawable.alert_info)
                        .setCancelable(false)
                        .show();


            } else {
                stopService(mContext, 0);
                next_btn.setEnabled(false);
                island_drawing_permission.setCheckImage(View.GONE);
            }
        });
        // Only the checked state shows the consent dialog; unchecking the notification toggle does
        // nothing here.
        toggle_notification.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {


                new MaterialAlertDialogBuilder(PermissionsActivity.this)
                        .setTitle("Notification Permission Disclosure & Consent")
                        .setMessage("You need to allow this app read notification permission to show media controls or notifications on Dynamic island view.\n\n1- This application do not collect or share any user data.\n\n2- This application do not store any sort of user data.")
                        .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // isChecked is always true on this path, because the dialog is
                                // only built in the checked branch.
                                enableNotificationPermission(isChecked);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setIcon(R.drawable.alert_info)
                        .setCancelable(false)
                        .show();

            }
        });


        next_btn.setOnClickListener(this::goToHomeActivity);

        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so the Bluetooth toggle is
        // synced and wired only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Reflect the current Bluetooth permission state in the toggle
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                ((ToggleButton) findViewById(R.id.toggle_bluetooth_access)).setChecked(false);
                bluetoothPermissionGranted = false;
            } else {
                ((ToggleButton) findViewById(R.id.toggle_bluetooth_access)).setChecked(true);
                bluetoothPermissionGranted = true;
            }
            ((ToggleButton) findViewById(R.id.toggle_bluetooth_access)).setOnCheckedChangeListener((compoundButton, isChecked) ->
                    EasyPermissions.requestPermissions(PermissionsActivity.this, getString(R.string.blutooth_permission_txt), 16, Constants.BLUETOOTH_PERMISSION));
        } else {
            // Older devices need no runtime grant, so the flag starts true and never blocks
            // next_btn.
            bluetoothPermissionGranted = true;
        }

    }


    /**
     * Builds the welcome title with the word "Bar" tinted in the theme's accent color.
     */
    private void setupTitle(BaselineGridTextView appNameText) {

        // Resolve the accent color
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, typedValue, true);
        // The mask drops the alpha byte so the value fits an HTML hex color, e.g. data 0xFF6200EE
        // gives "#6200EE".
        String accentColorHex = String.format("#%06X", (0xFFFFFF & typedValue.data));
        appNameText.setText(Html.fromHtml(getString(R.string.message_welcome, "<b>" + "Dynamic <span  style='color:" + accentColorHex + ";'>Bar</span></b>")));
    }


    /**
     * Requests the phone-state permission set from Constants under code 15, and only when it is
     * missing.
     */
    public void accessPhoneStatePermision() {

        if (!Constants.hasPermissions(PermissionsActivity.this, Constants.PHONE_STATE_PERMISSION)) {
            EasyPermissions.requestPermissions(PermissionsActivity.this, getString(R.string.permission_txt), 15, Constants.PHONE_STATE_PERMISSION);
        }
    }

    /**
     * Switches the status bar to dark icons.
     */
    private void setFullScreen() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // super runs first, then the same results go to EasyPermissions. It routes them to
        // onPermissionsGranted or onPermissionsDenied and to the methods annotated with the
        // matching code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Some permissions have been granted
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
        bluetoothPermissionGranted = true;
    }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Some permissions have been denied
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            Toast.makeText(mContext, "Required permission is not granted.!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        // The notification toggle is only ever forced off here. Forcing it on would fire its
        // listener and reopen the consent dialog.
        if (!checkNotificationEnabled(mContext)) {
            toggle_notification.setChecked(false);
            enable_notification_permission.setCheckImage(View.GONE);
            // The notification-listener state is stored through Constants in both branches, so its
            // flag tracks the real setting after every resume.
            Constants.setNotif(mContext, false);
        } else {
            enable_notification_permission.setCheckImage(View.VISIBLE);
            Constants.setNotif(mContext, true);
        }
        // Changing the toggle's checked state here fires the listener set in onCreate. Unchecking
        // it therefore runs stopService and disables next_btn; checking it shows no dialog.
        boolean enabled = Constants.checkAccessibilityEnabled(mContext);
        if (enabled) {
            Constants.setControlEnabled(mContext, true);
            toggle_enable.setChecked(true);
            island_drawing_permission.setCheckImage(View.VISIBLE);
        } else {
            Constants.setControlEnabled(mContext, false);
            toggle_enable.setChecked(false);
            island_drawing_permission.setCheckImage(View.GONE);
        }
        // The button is only ever enabled here, never disabled, so a grant lost since the last
        // resume leaves it as it was. Example: all three flags true and accessibility on, but the
        // listener is off, so the condition fails and the button keeps its earlier state.
        if (bluetoothPermissionGranted && microphonePermissionGranted && phonePermissionGranted && enabled && checkNotificationEnabled(mContext)) {

            next_btn.setEnabled(true);
        }
        super.onResume();
    }

    /**
     * finish() removes this screen, so Back from HomeActivity does not return to the permission
     * list.
     */
    public void goToHomeActivity(View view) {
        Intent intent = new Intent(mContext, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_right_in, R.anim.anim_right_out);
        finish();
    }


    /**
     * Both rationale callbacks are required by RationaleCallbacks and are intentionally empty.
     */
    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

    /**
     * Opens the accessibility settings for this app's service and is called only after the user
     * agrees in the consent dialog.
     */
    public void enableLock() {


        // A vendor-specific accessibility settings action is tried first. When no activity
        // resolves it, the standard ACTION_ACCESSIBILITY_SETTINGS screen is used instead.
        Intent intent = new Intent("com.samsung.accessibility.installed_service");
        if (intent.resolveActivity(mContext.getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        }
        Bundle bundle = new Bundle();
        // Package and class joined by a slash, the same shape as a flattened ComponentName, e.g.
        // "com.zentelin.island.dynamicbar/com.zentelin.island.dynamicbar.services.MAccessibilityService".
        String relativeClassName = mContext.getPackageName() + "/" + MAccessibilityService.class.getName();
        // The component string is sent both as a direct extra and inside the bundle stored under
        // the show_fragment_args key.
        bundle.putString(":settings:fragment_args_key", relativeClassName);
        intent.putExtra(":settings:fragment_args_key", relativeClassName);
        intent.putExtra(":settings:show_fragment_args", bundle);
        StartPermissionActivity(mContext, intent);
    }


    /**
     * Starts the given intent with fade-in and fade-out window animations.
     */
    public void StartPermissionActivity(Context context, Intent intent) {

        context.startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle());
    }


    /**
     * Returns true when the notification-listener setting contains this package's name anywhere in
     * its text. A null setting or any exception while reading it gives false.
     */
    public boolean checkNotificationEnabled(Context context) {

        String list;
        try {
            list = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            return !(list == null || !list.contains(context.getPackageName()));
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }
    }


    /**
     * Opens the notification-listener settings with the same component extras as enableLock,
     * targeting NotificationService.
     */
    private void enableNotificationPermission(boolean isChecked) {
        try {


            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            Bundle bundle = new Bundle();
            String relativeClassName = mContext.getPackageName() + "/" + NotificationService.class.getName();
            bundle.putString(":settings:fragment_args_key", relativeClassName);
            intent.putExtra(":settings:fragment_args_key", relativeClassName);
            intent.putExtra(":settings:show_fragment_args", bundle );
            startActivity(intent, ActivityOptions.makeCustomAnimation(mContext, R.anim.fade_in, R.anim.fade_out).toBundle());
        } catch (Exception e) {
            Toast.makeText(mContext, "Notification service activity not found.\nPlease grant permission manually", Toast.LENGTH_SHORT).show();
        }
        // This runs whether or not settings opened, so it stores true until the next onResume
        // overwrites it with the real listener state.
        Constants.setNotif(mContext, isChecked);

    }
}
