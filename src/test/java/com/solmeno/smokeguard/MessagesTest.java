package com.solmeno.smokeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.solmeno.smokeguard.activity.NotificationActivity;
import com.solmeno.smokeguard.bean.WifiBeen;
import com.solmeno.smokeguard.mqtt.MqttListener;
import com.solmeno.smokeguard.mqtt.MqttService;
import com.solmeno.smokeguard.mqtt.MyMqtt;
import com.solmeno.smokeguard.service.UDPService;
import com.solmeno.smokeguard.utils.StaticUtils;
import com.solmeno.smokeguard.utils.StringUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.DeviceStub;

/** Messages between the cloud (mosquitto on 127.0.0.1:1883), the app and the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends TestSupport {
    /**
     * The topic the app receives on; probeCameBack shows that the app's subscription covers it.
     */
    static final String YUN = "enkv-ai/server/yun";
    /**
     * The client that publishes as the cloud side.
     */
    MqttClient server;
    /**
     * Added to the nanoTime in msg, so two messages never share an M.
     */
    int id;
    /**
     * Counts onConnected calls only after the counter is added, which the idle before adding makes
     * sure of.
     */
    int connected;
    /**
     * Collects every payload the app's client receives, including ones the app drops as invalid.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    final MqttListener counter = new MqttListener() {
        public void onConnected() { connected++; }
        public void onLost() {}
        public void onFail() {}
        public void onReceive(String msg) { received.add(msg); }
        public void onSendSucc() {}
    };

    @Before
    public void connect() throws Exception {
        // The app's MQTT service is already running; the test waits for its first connection.
        until(() -> MqttService.getMyMqtt().isConnect());
        shadowOf(Looper.getMainLooper()).idle(); // the app hears of it before the counter listens
        // MemoryPersistence keeps this client's state off the disk.
        server = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        server.connect();
        // Listeners live in a static list, so the counter must be removed in disconnect.
        MqttService.addMqttListener(counter);
        until(this::probeCameBack); // the app's subscription has reached the broker
    }

    /** Publishes a probe, which the app drops as no message, and says whether one has come back. */
    boolean probeCameBack() {
        try {
            // A checked exception cannot leave the polled condition, so it is rethrown as an
            // AssertionError.
            publish("probe");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // remove both reports whether the probe arrived and takes it out, so later checks of
        // received do not see it.
        return received.remove("probe");
    }

    @After
    public void disconnect() throws Exception {
        // Removing the counter keeps it from counting events in the next test.
        MqttService.removeMqttListener(counter);
        // disconnect throws on a client that is not connected, hence the check.
        if (server.isConnected()) server.disconnect();
        server.close();
    }

    String msg(String fMac, String tMac, String d, String p) {
        // The JSON is built by hand in the field order f_mac, t_mac, M, D, P. The M value is
        // nanoTime followed by the counter, so repeated calls never match.
        return "{\"f_mac\":\"" + fMac + "\",\"t_mac\":\"" + tMac + "\",\"M\":\"" + System.nanoTime() + (id++)
                + "\",\"D\":\"" + d + "\",\"P\":\"" + p + "\"}";
    }

    void publish(String payload) throws Exception {
        // QoS 1 without retain, so no message is kept on the broker for the next test.
        server.publish(YUN, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** Waits until this test's valid messages number n, then for MessageUtils' 500 ms delay. */
    void awaitHandled(int n) {
        // repeatLinkedList holds one M for each distinct well-formed message the app has taken in.
        until(() -> StaticUtils.repeatLinkedList.size() >= n);
        // One second of main-looper time covers the 500 ms delay before handling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    List<Notification> notifications() {
        // Reads the notifications the app has posted from the Robolectric shadow.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String text(Notification n) {
        // Formats a notification as title:text, the form the assertions compare.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ":" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * Keep-alive: within 50 s of main-looper time the app publishes a single space on the kong
     * topic. Reconnect: another client connecting with the app's client id makes the broker drop
     * the older session, as MQTT requires. The service then restarts its client, and the counter
     * sees one new connection.
     */
    @Test
    public void mqttKeepsAliveAndReconnectsWhenLost() throws Exception {
        BlockingQueue<String> kong = new LinkedBlockingQueue<>();
        server.subscribe("enkv-ai/server/kong", (topic, m) -> kong.add(new String(m.getPayload())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(" ", kong.poll(5, TimeUnit.SECONDS));

        MqttClient takeover = new MqttClient("tcp://127.0.0.1:1883", "ClientID" + MyMqtt.clientID, new MemoryPersistence());
        takeover.connect();
        until(() -> connected == 1);
        // close(true) forces the client closed.
        takeover.close(true);
    }

    @Test
    public void globalMessagePartsBecomeOneNotification() throws Exception {
        // A t_mac of twelve zeros addresses the message to all; the copy sent to another MAC is
        // left out of the notification.
        String all = "000000000000", psw = StaticUtils.protal_psw;
        publish("not a message");
        // Rejected: its password does not match protal_psw.
        publish(msg("MSG000000001", all, "010000,", "wrong"));
        publish(msg("MSG000000001", "0123456789AB", "010000,", psw));
        String part2 = msg("MSG000000001", all, "010002,火灾演练", psw);
        publish(part2);
        // The second publish repeats part2 with the same M, so it is handled once.
        publish(part2);
        publish(msg("MSG000000001", all, "010001,明天", psw));
        publish(msg("MSG000000001", all, "010000,", psw));
        // Five distinct M values: the wrong-password message, the one for another MAC, part2,
        // 010001 and the final 010000. "not a message" fails checkArrivedMsg.
        awaitHandled(5);
        assertEquals(1, notifications().size());
        // The parts arrive out of order but are joined by state, so 010001's text comes before
        // 010002's.
        assertEquals("烟卫士消息:明天火灾演练", text(notifications().get(0)));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1, notifications().get(0));
        // Opens NotificationActivity with the intent the notification would fire, to check that
        // the screen shows the joined text.
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(notifications().get(0).contentIntent).getSavedIntent()).setup().get();
        assertEquals("明天火灾演练", ((TextView) screen.findViewById(R.id.tv_text)).getText().toString());
        assertEquals(1, notifications().size());
    }

    @Test
    public void deviceAlarmNotifiesOncePer300s() throws Exception {
        // The devices send to the app's receive port on loopback.
        String to = "127.0.0.1:" + UDPService.localPort;
        // Only device produces a notification; the wrong password, the unknown MAC and shortStored
        // each produce none.
        DeviceStub wrongPassword = new DeviceStub(Map.of("udp_port", "0", "http_port", "0", "password", "wrong-pass", "app", to));
        DeviceStub unknown = new DeviceStub(Map.of("udp_port", "0", "http_port", "0", "mac", "0123456789AB", "app", to));
        DeviceStub shortStored = new DeviceStub(Map.of("udp_port", "0", "http_port", "0", "mac", "00000000000D", "app", to));
        WifiBeen stored = record("ECS-D", "", "12345");
        stored.setDev_mac("00000000000D");
        db.insertWifiBeen(stored);
        wrongPassword.sendAlarm("烟雾报警");
        unknown.sendAlarm("烟雾报警");
        shortStored.sendAlarm("烟雾报警");
        device.sendAlarm("烟雾报警");
        // The four alarms are well-formed and carry different M values, so all four are counted;
        // the repeated alarm from device inside 300 s adds no notification.
        awaitHandled(4);
        device.sendAlarm("烟雾报警");
        awaitHandled(5);
        assertEquals(1, notifications().size());
        assertEquals("设备ECS-A(客厅)报警通知:烟雾报警", text(notifications().get(0)));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); // ids are random, and may repeat
        // Moving the system clock past 300 s lets the next alarm from the same device notify
        // again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(301));
        device.sendAlarm("烟雾报警");
        awaitHandled(6);
        assertEquals(1, notifications().size());
        wrongPassword.close();
        unknown.close();
        shortStored.close();
    }

    @Test
    public void deviceInfoUpdatesTheRecordAndMqttSettings() throws Exception {
        device.close();
        // The replacement device listens on UDPService.port and reports localhost as its MQTT
        // host.
        device = new DeviceStub(Map.of("udp_port", "" + UDPService.port, "http_port", "0", "mqtt_host", "localhost"));
        // wf_ssid chooses the stored record that the device information updates.
        StaticUtils.wf_ssid = "ECS-A";
        // Sends the 0249 request; the reply carries 0249 and seven fields.
        UDPService.getUDPDevMsg();
        until(() -> DEVICE_MAC.equals(StaticUtils.devMac));
        WifiBeen been = db.getWifiBeenListBySsid("ECS-A").get(0);
        // The fields appear in the order getDevMsgStr reads them from the reply.
        assertEquals("1/1/localhost/enkv-ai/dev/sub/enkv-ai/dev/pub/127.0.0.1", been.getDev_state() + "/" + been.getNet_state() + "/"
                + been.getMQTT_url() + "/" + been.getMQTT_sub() + "/" + been.getMQTT_pub() + "/" + been.getUDP_host());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("设备基础信息更新!", ShadowToast.getTextOfLatestToast());
        // The app switches its MQTT host to the one in the reply.
        assertEquals("localhost", MyMqtt.host);
    }

    @Test
    public void destroyedScreenLetsGoOfServicesAndKeepAlive() throws Exception {
        BlockingQueue<String> kong = new LinkedBlockingQueue<>();
        server.subscribe("enkv-ai/server/kong", (topic, m) -> kong.add(new String(m.getPayload())));
        // Once the screen is destroyed, the app's client still receives messages but does not
        // handle them, and the keep-alive stops.
        screen.pause().stop().destroy();
        String data = msg("0123456789AB", DEVICE_MAC, "0300,开", "any");
        publish(data);
        until(() -> received.contains(data));
        // The M is absent from repeatLinkedList, so the message was not handled.
        assertFalse(StaticUtils.repeatLinkedList.contains(StringUtils.getMqMap(data).get("M")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        // No keep-alive arrives on kong even after 100 s of main-looper time.
        assertNull(kong.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void otherMqttMessagesGoOnToTheDevice() throws Exception {
        // A message addressed to the device's MAC is sent on to the device over UDP unchanged.
        String data = msg("0123456789AB", DEVICE_MAC, "0300,开", "any");
        publish(data);
        until(() -> !device.received.isEmpty());
        assertEquals(data, device.received.poll());
    }

    @Test
    public void protocolRules() {
        // Missing D, a JSON array and malformed text each give false.
        assertFalse(StringUtils.checkArrivedMsg("{\"f_mac\":\"A\",\"t_mac\":\"B\",\"M\":\"1\"}"));
        assertFalse(StringUtils.checkArrivedMsg("[1,2]"));
        assertFalse(StringUtils.checkArrivedMsg("{oops"));
        // Eight D fields count as device information; seven do not.
        assertTrue(StringUtils.isDevInfo(msg("A", "B", "0249,m,1,1,h,s,p,u", "")));
        assertFalse(StringUtils.isDevInfo(msg("A", "B", "0249,m,1,1,h,s,p", "")));
        // The empty 010000 part adds nothing, and the others follow key order.
        Map<String, String> parts = new TreeMap<>(Map.of("010002", "b", "010000", "", "010001", "a"));
        assertEquals("ab", StringUtils.newNotifiMsg(parts));
        // With no comma, the notification text is empty.
        assertEquals("", StringUtils.getMsgToNotifiMsg("0250"));
    }
}
