/*
 * Serves as the base for the WifiActivity tests. Before each test it resets the static hosts and
 * state that app code reads, starts DeviceStub on loopback, stores three records, fakes a Wi-Fi
 * scan, and launches WifiActivity with the UDP service bound and the MQTT service created by hand.
 * After each test it takes these down in reverse order. The helpers read the list the activity
 * shows, build rows through its adapter, click views and drain the main looper. until waits for
 * work posted from other threads.
 */
package com.solmeno.smokeguard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.solmeno.smokeguard.Datebase.DatebaseUitls;
import com.solmeno.smokeguard.activity.WifiActivity;
import com.solmeno.smokeguard.bean.WifiBeen;
import com.solmeno.smokeguard.bean.WifiListBeen;
import com.solmeno.smokeguard.mqtt.MqttService;
import com.solmeno.smokeguard.mqtt.MyMqtt;
import com.solmeno.smokeguard.service.UDPService;
import com.solmeno.smokeguard.utils.CheckWifiLoginTask;
import com.solmeno.smokeguard.utils.StaticUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.DeviceStub;

/**
 * Starts WifiActivity as AutoUpdater does, beside the device stand-in and stored records, and plays
 * the system's part: it creates the UDP service the activity binds and the MQTT service it starts.
 */
public abstract class TestSupport {
    /**
     * Equals DeviceStub's default mac, so stored record ECS-A belongs to the device that answers
     * the info request.
     */
    static final String DEVICE_MAC = "A0B1C2D3E4F5";
    final Application app = RuntimeEnvironment.getApplication();
    final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    DatebaseUitls db;
    DeviceStub device;
    ServiceController<UDPService> udp;
    ActivityController<WifiActivity> screen;
    WifiActivity activity;

    /**
     * Checks the condition repeatedly for up to 10 s of wall-clock time. Between tries it idles
     * the paused main looper so that results posted by other threads get delivered, and the 20 ms
     * sleep lets those threads run. On timeout the test fails instead of hanging.
     */
    public static void until(BooleanSupplier condition) {
        // Uses the real clock, not Robolectric's SystemClock, which only moves when a test
        // advances it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Builds an unsaved record with no dev_mac; callers set one when they need it.
     */
    static WifiBeen record(String ssid, String remarks, String password) {
        WifiBeen been = new WifiBeen();
        been.setSsid(ssid);
        been.setRemarks(remarks);
        been.setPassword(password);
        return been;
    }

    @Before
    public void start() throws Exception {
        // Static fields keep their values from one test to the next, so each one is reset before
        // any app code reads it. devMac "0" is the value the portal test waits to see replaced.
        StaticUtils.devMac = "0";
        StaticUtils.repeatLinkedList.clear();
        UDPService.host = "127.0.0.1";
        MyMqtt.host = "127.0.0.1";
        // Each test gets a fresh client ID, because an MQTT broker drops an existing session when
        // another client connects with the same ID.
        MyMqtt.clientID = org.eclipse.paho.client.mqttv3.MqttClient.generateClientId();
        // http_port 0 gives a free port, read back with httpPort(). udp_port matches
        // UDPService.port so the app's messages reach the device, and the device password matches
        // ECS-A's stored password.
        device = new DeviceStub(Map.of("http_port", "0", "udp_port", "" + UDPService.port, "password", "pw-ecs-A1"));
        // The device's page answers 200 with a body, so the portal check treats this network as a
        // portal.
        CheckWifiLoginTask.checkUrl = "http://127.0.0.1:" + device.httpPort() + "/";
        db = new DatebaseUitls(app);
        WifiBeen a = record("ECS-A", "客厅", "pw-ecs-A1");
        a.setDev_mac(DEVICE_MAC);
        db.insertWifiBeen(a);
        // ECS-C is stored twice and is missing from the scan. It should appear once, offline.
        db.insertWifiBeen(record("ECS-C", "卧室", "pw-ecs-C1"));
        db.insertWifiBeen(record("ECS-C", "卧室", "pw-ecs-C1"));
        // The scan holds ECS-A twice and also HomeNet. The expected list shows ECS-A once and no
        // HomeNet.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("ECS-A", "", "", 0, 0),
                ShadowScanResult.newInstance("ECS-B", "", "", 0, 0), ShadowScanResult.newInstance("ECS-A", "", "", 0, 0),
                ShadowScanResult.newInstance("HomeNet", "", "", 0, 0)));
        udp = Robolectric.buildService(UDPService.class).create();
        // Robolectric does not create services on bindService. Registering this binder connects
        // the activity's bind to the UDPService created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UDPService.class), udp.get().onBind(null));
        screen = Robolectric.buildActivity(WifiActivity.class).setup();
        activity = screen.get();
        // The activity's startService call is only recorded, so MqttService is created here if its
        // intent was the first one recorded.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && MqttService.class.getName().equals(started.getComponent().getClassName())) {
            Robolectric.buildService(MqttService.class, started).create();
        }
        // The first scan builds the list asynchronously. Tests start only once an adapter is set.
        until(() -> list().getAdapter() != null);
    }

    @After
    public void stop() throws Exception {
        // The check avoids a second destroy when the test has already destroyed the screen.
        if (!activity.isDestroyed()) screen.pause().stop().destroy(); // lets go of the MQTT listener
        if (MqttService.getMyMqtt().isConnect()) MqttService.getMyMqtt().disConnectMqtt();
        // The UDP service is destroyed before the device socket is closed.
        udp.destroy();
        device.close();
    }

    ListView list() {
        return activity.findViewById(R.id.wifi_lv);
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            WifiListBeen been = (WifiListBeen) list().getAdapter().getItem(i);
            rows.add(been.getSsid() + "/" + been.getRemarks() + "/" + been.getIsOnline());
        }
        return rows;
    }

    /**
     * Builds a new row from the adapter with a null convertView instead of using a ListView child.
     * This works whether or not the list has laid out any rows.
     */
    View row(int i, int id) {
        return list().getAdapter().getView(i, null, list()).findViewById(id);
    }

    /**
     * Idling after the click runs posted handlers, so dialogs and toasts exist before the asserts.
     */
    void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
