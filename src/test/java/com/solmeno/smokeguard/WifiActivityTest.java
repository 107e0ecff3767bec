/*
 * Drives WifiActivity on the TestSupport setup. The tests cover scanning and the merged list,
 * connecting with stored or fixed passwords, retrying after a wrong password, and the portal check
 * against the device's page or a 204 server. They also cover losing the portal, editing remarks,
 * deleting records, the menu's web pages, the keep-alive service, and StringUtils.combineList on
 * its own. Broadcasts, toasts, dialogs, configured networks and the clock go through Robolectric
 * shadows. Waits use until, since scans and checks finish on other threads.
 */
package com.solmeno.smokeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.solmeno.smokeguard.activity.WifiActivity;
import com.solmeno.smokeguard.bean.WifiBeen;
import com.solmeno.smokeguard.bean.WifiListBeen;
import com.solmeno.smokeguard.service.KeepAppLifeService;
import com.solmeno.smokeguard.utils.CheckWifiLoginTask;
import com.solmeno.smokeguard.utils.StaticUtils;
import com.solmeno.smokeguard.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The Wi-Fi screen's jobs, with the shadow WifiManager as the radio and the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest extends TestSupport {
    /** The list is rebuilt by a new scan: a new adapter. */
    void awaitRescan(Object oldAdapter) {
        // Compares by identity, so a rebuilt list is noticed even if its contents are unchanged.
        until(() -> list().getAdapter() != oldAdapter);
    }

    void broadcast(String action) {
        Intent intent = new Intent(action);
        // The supplicant broadcast carries ERROR_AUTHENTICATING, which the activity takes as a
        // wrong password. Other actions are sent with no extras.
        if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) intent.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        app.sendBroadcast(intent);
        // Idling runs the registered receivers before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    WifiConfiguration configured(String ssid) {
        // WifiConfiguration stores SSIDs in double quotes, so the name is quoted before comparing.
        // The method returns null when no such network is configured, for example after a removal.
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) if (c.SSID.equals("\"" + ssid + "\"")) return c;
        return null;
    }

    /** The phone is on the device's network: WifiActivity's two connectivity broadcasts run the portal check. */
    void joinAndCheckPortal() {
        // Connection info and a connected Wi-Fi NetworkInfo are set before the click, so the
        // activity sees the phone as joined to ECS-A when the broadcasts arrive.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"ECS-A\"");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        click(row(0, R.id.wifi_list_btn_connect));
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    String webUrl() {
        // The web dialog appears only after the check completes off the main thread, so the helper
        // waits for it.
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.web) != null);
        return shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.web)).getLastLoadedUrl();
    }

    int failures() {
        try {
            // The failure counter is private, so it is read by reflection; the string must match
            // the activity's field name.
            Field field = WifiActivity.class.getDeclaredField("checkPortalFailNums");
            field.setAccessible(true);
            return field.getInt(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void scanListsDeviceNetworksThenStoredOnes() {
        Object adapter = list().getAdapter();
        // There is no idle after the click, so the spinner can be seen before the scan ends.
        activity.findViewById(R.id.search_wif_btn).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        awaitRescan(adapter);
        assertFalse(spinner.isShowing());
        // Scan ECS-A, ECS-B, ECS-A, HomeNet merged with stored ECS-A and ECS-C twice gives three
        // rows. ECS-A keeps its stored remark and is online (1). ECS-B has no remark and is
        // online. ECS-C appears once and is offline (0). HomeNet is left out, and online rows come
        // first.
        assertEquals(Arrays.asList("ECS-A/客厅/1", "ECS-B/null/1", "ECS-C/卧室/0"), rows());
        // Online rows carry a connect button, while the stored-only row carries a delete button.
        assertNotNull(row(0, R.id.wifi_list_btn_connect));
        assertNotNull(row(2, R.id.wifi_list_btn_delete));
    }

    @Test
    public void recycledRowsShowTheirOwnNetworkAndKind() {
        Adapter adapter = list().getAdapter();
        // Row 0's view is passed as convertView for position 1. This checks that a recycled view
        // is rebound to ECS-B rather than keeping ECS-A's text.
        View row = adapter.getView(1, adapter.getView(0, null, list()), list());
        assertEquals("ECS-B", ((TextView) row.findViewById(R.id.list_ssid)).getText().toString());
        click(row.findViewById(R.id.wifi_list_btn_connect));
        // ECS-B has no stored record, so the connect uses the fixed key shown here.
        assertEquals("\"wf123456\"", configured("ECS-B").preSharedKey);
        // Rows 0 and 2 (online and stored-only) report different view types, so the list never
        // recycles one layout for the other.
        assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(2));
    }

    @Test
    public void connectUsesStoredPasswordAndGivesUpAfter16s() {
        click(row(0, R.id.wifi_list_btn_connect));
        // The stored password becomes the WPA passphrase, quoted the way WifiConfiguration
        // expects.
        assertEquals("\"pw-ecs-A1\"", configured("ECS-A").preSharedKey);
        // The second value of the pair records whether enableNetwork was told to disable the other
        // networks.
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
        Object adapter = list().getAdapter();
        // Both the system clock and the main looper move 16 s ahead. No connectivity broadcast
        // arrives, so the activity's connect timeout fires.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("设备连接断开，返回重新连接！", ShadowToast.getTextOfLatestToast());
        // When the attempt is given up, the supplicant receiver is unregistered.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)));
        awaitRescan(adapter);
    }

    @Test
    public void defaultPasswordWrongAsksForANewOneAndReconnects() {
        click(row(1, R.id.wifi_list_btn_connect));
        assertEquals("\"wf123456\"", configured("ECS-B").preSharedKey);
        // After the authentication error, the configured network is removed before a new password
        // is asked for.
        broadcast(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        assertEquals("密码错误,请重新输入!", ShadowToast.getTextOfLatestToast());
        assertNull(configured("ECS-B"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.wifi_pwd_tv)).setText("new-pass-1");
        // OK saves the typed password to ECS-B's record and configures the network again with it.
        click(dialog.findViewById(R.id.ok_btn));
        assertEquals("new-pass-1", db.getWifiBeenListBySsid("ECS-B").get(0).getPassword());
        assertEquals("\"new-pass-1\"", configured("ECS-B").preSharedKey);
    }

    @Test
    public void joinedDevicePortalOpensItsPageAndAsksForDeviceInfo() {
        joinAndCheckPortal();
        // The loaded page is a fixed address, not checkUrl. The check only decides whether the
        // page opens.
        assertEquals("http://192.168.4.1:8068", webUrl());
        assertTrue(ShadowToast.showedToast("设备连接成功，进入系统......"));
        // DeviceStub answers the app's 0249 request with its mac, which replaces the "0" set
        // before the test.
        until(() -> "A0B1C2D3E4F5".equals(StaticUtils.devMac));
    }

    @Test
    public void networkAnswering204OpensNoPage() throws Exception {
        // Port 0 gives a free port. A length of -1 sends the 204 with no body, the answer the
        // check treats as no portal.
        HttpServer open = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        open.createContext("/", e -> e.sendResponseHeaders(204, -1));
        open.start();
        CheckWifiLoginTask.checkUrl = "http://127.0.0.1:" + open.getAddress().getPort() + "/generate_204";
        joinAndCheckPortal();
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The spinner closes and no newer dialog replaces it, so no page was opened.
        until(() -> !spinner.isShowing());
        assertEquals(spinner, ShadowDialog.getLatestDialog());
        open.stop(0);
    }

    @Test
    public void portalLostFor15sClosesThePageAndRescans() {
        joinAndCheckPortal();
        webUrl();
        Dialog page = ShadowDialog.getLatestDialog();
        // Nothing normally listens on loopback port 1, so each check from now on fails.
        CheckWifiLoginTask.checkUrl = "http://127.0.0.1:1/";
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        // The first failure is counted, which starts the lost-portal interval.
        until(() -> failures() == 1);
        // After 16 s, one more failure falls past the 15 s limit and triggers the disconnect
        // toast.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        until(() -> "设备连接断开，5秒钟返回重新连接！".equals(ShadowToast.getTextOfLatestToast()));
        Object adapter = list().getAdapter();
        // The page closes after a 5 s delay, so the looper is run that far before the check.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(page.isShowing());
        awaitRescan(adapter);
    }

    @Test
    public void remarksAreEditedButNotEmptied() {
        // Clicking the remarks text opens an edit dialog prefilled with the stored remark.
        click(row(0, R.id.list_remarks));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.update_marks_text);
        assertEquals("客厅", text.getText().toString());
        text.setText("");
        // An empty remark is refused with a toast, and the database keeps the old value.
        click(dialog.findViewById(R.id.update_marks_ok_btn));
        assertEquals("备注不能为空!", ShadowToast.getTextOfLatestToast());
        assertEquals("客厅", db.getWifiBeenListBySsid("ECS-A").get(0).getRemarks());
        Object adapter = list().getAdapter();
        text.setText("厨房");
        // A non-empty remark is saved, and the list is rebuilt to show it.
        click(dialog.findViewById(R.id.update_marks_ok_btn));
        awaitRescan(adapter);
        assertEquals("ECS-A/厨房/1", rows().get(0));
    }

    @Test
    public void deleteRemovesStoredNetwork() {
        click(row(2, R.id.wifi_list_btn_delete));
        Object adapter = list().getAdapter();
        // The positive button of the confirmation AlertDialog performs the delete.
        click(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("删除ECS-C记录成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(db.getWifiBeenListBySsid("ECS-C").isEmpty());
        awaitRescan(adapter);
        // ECS-C was stored-only and not scanned, so it leaves the list entirely.
        assertEquals(Arrays.asList("ECS-A/客厅/1", "ECS-B/null/1"), rows());
    }

    @Test
    public void menuButtonsOpenTheirPagesAndBackClosesThem() {
        // The two arrays are matched by index, each button with its page URL.
        int[] buttons = {R.id.home_page_btn, R.id.all_win_btn, R.id.products_btn, R.id.help_btn};
        String[] urls = {StaticUtils.home_pageUrl, StaticUtils.all_winUrl, StaticUtils.productsUrl, StaticUtils.helpUrl};
        // Connecting first leaves ECS-A configured, so the back key can be shown to remove it.
        click(row(0, R.id.wifi_list_btn_connect));
        for (int i = 0; i < buttons.length; i++) {
            click(activity.findViewById(buttons[i]));
            assertEquals(urls[i], webUrl());
        }
        Dialog page = ShadowDialog.getLatestDialog();
        // Back on the page dialog closes it and forgets the configured network.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(page.isShowing());
        assertNull(configured("ECS-A"));
    }

    @Test
    public void keepAliveServiceRunsWhileTheScreenIsHidden() {
        // A second screen gets its own controller. Clearing the recorded starts afterwards makes
        // the next recorded start the one caused by stop().
        ActivityController<WifiActivity> screen = Robolectric.buildActivity(WifiActivity.class).setup();
        shadowOf(app).clearStartedServices();
        screen.pause().stop();
        Intent keep = shadowOf(app).getNextStartedService();
        assertEquals(KeepAppLifeService.class.getName(), keep.getComponent().getClassName());
        // startCommand moves the service to the foreground, which gives it the notification
        // checked next.
        KeepAppLifeService service = Robolectric.buildService(KeepAppLifeService.class, keep).create().startCommand(0, 1).get();
        assertTrue((shadowOf(service).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        screen.start().resume();
        // Resuming the screen stops the keep-alive service.
        assertEquals(KeepAppLifeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void combineListMergesScannedAndStored() {
        // Scanned ECS-B is online. The stored list holds ECS-C, ECS-B and ECS-C again. The merge
        // gives two entries: ECS-B takes the stored remark "y", and ECS-C appears once with
        // isOnline 0.
        List<WifiListBeen> scanned = Arrays.asList(new WifiListBeen("ECS-B", null, 1));
        List<WifiBeen> stored = Arrays.asList(record("ECS-C", "x", "p"), record("ECS-B", "y", "p"), record("ECS-C", "x", "p"));
        List<WifiListBeen> merged = StringUtils.combineList(scanned, stored);
        assertEquals(2, merged.size());
        assertEquals("y", merged.get(0).getRemarks());
        assertEquals(0, merged.get(1).getIsOnline());
    }
}
