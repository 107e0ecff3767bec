/*
 * Robolectric tests of AutoUpdater against a local HTTP server from UpdateServer. Each test
 * repoints checkUrl, runs CheckUpdate with a MainActivity as the dialog context, presses a dialog
 * button when a newer version is offered, and returns the next activity the app starts. That
 * activity is either the installer intent or WifiActivity.
 */
package com.solmeno.smokeguard;

import static com.solmeno.smokeguard.TestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.solmeno.smokeguard.activity.WifiActivity;
import com.solmeno.smokeguard.utils.AutoUpdater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.UpdateServer;

/** The update check against the update server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdaterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The APK bytes are not a real package; the test only checks that the downloaded file holds
     * the same bytes.
     */
    private final byte[] apk = "PK-new-version-of-the-app".getBytes();
    private UpdateServer server;

    @After
    public void stop() {
        // Closes the server after each test so that the next one starts its own.
        if (server != null) server.close();
    }

    private Intent startedAfterCheck(int serverVersion, boolean accept) throws Exception {
        server = new UpdateServer(0, serverVersion, apk);
        // checkUrl is static, so it must be set before CheckUpdate runs and stays set for later
        // tests.
        AutoUpdater.checkUrl = server.versionUrl();
        // An Activity is used because AutoUpdater shows dialogs with this context.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the activities started during setup, so the next one seen comes from this check.
        shadowOf(app).clearNextStartedActivities();
        new AutoUpdater(activity).CheckUpdate();
        // Only a version above the installed one shows a dialog; with 1, the check goes straight
        // on.
        if (serverVersion > 1) {
            // The check runs on a worker thread, so the test polls until the dialog has been
            // posted.
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(accept ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            // Runs the main-thread work that the button click posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The download and the fallback also run on worker threads, so the test waits for the
        // activity start.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newerVersionAcceptedIsDownloadedAndInstalled() throws Exception {
        Intent install = startedAfterCheck(2, true);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The URI is the FileProvider form of update.apk under the app's external files directory.
        assertEquals("content://com.solmeno.smokeguard.fileprovider/apk/update.apk", install.getDataString());
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getExternalFilesDir(null), "update.apk").toPath()));
    }

    @Test
    public void newerVersionDeclinedOpensWifiScreen() throws Exception {
        assertEquals(WifiActivity.class.getName(), startedAfterCheck(2, false).getComponent().getClassName());
    }

    @Test
    public void sameVersionOpensWifiScreen() throws Exception {
        assertEquals(WifiActivity.class.getName(), startedAfterCheck(1, false).getComponent().getClassName());
    }
}
