/*
 * Robolectric tests of MainActivity's start. Without the permissions, the activity requests them;
 * any denial shows a dialog, whose positive button opens the app's system settings and whose
 * negative button only closes it. With the permissions granted, no request is made and the update
 * check leads on to WifiActivity.
 */
package com.solmeno.smokeguard;

import static com.solmeno.smokeguard.TestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.solmeno.smokeguard.activity.WifiActivity;
import com.solmeno.smokeguard.utils.AutoUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: the launcher asks for its permissions; granted, the update check leads on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The order must match the activity's request, since assertArrayEquals compares position by
     * position.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET};
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void denialShowsDialogLeadingToSettings() {
        // Permissions are not granted here, so setup triggers the request.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).clearNextStartedActivities();

        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so one denied entry is enough to
        // show the dialog.
        activity.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, -1, 0, 0});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示信息", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings intent targets this app's own details page, through the package URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.solmeno.smokeguard", settings.getDataString());
        assertFalse(dialog.isShowing());

        // A denial in a different position gets the same response.
        activity.onRequestPermissionsResult(100, PERMISSIONS, new int[]{-1, 0, 0, 0});
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The negative button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void grantedOnStartRunsTheUpdateCheck() {
        // Permissions are granted before setup, so onCreate skips the request.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Nothing answers at this address, so CheckUpdate takes its failure path and starts
        // WifiActivity.
        AutoUpdater.checkUrl = "http://127.0.0.1:1/version.json";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The check runs on a worker thread, so the test waits for the activity start.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(WifiActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
