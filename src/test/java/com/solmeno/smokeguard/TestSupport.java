package com.solmeno.smokeguard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.solmeno.smokeguard.activity.WifiActivity;
import com.solmeno.smokeguard.mqtt.MqttListener;
import com.solmeno.smokeguard.mqtt.MqttService;
import com.solmeno.smokeguard.service.UDPService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds; plays the system's part in starting services. */
public class TestSupport {
    public static void until(BooleanSupplier condition) {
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

    /** Ends what a test's WifiActivity left running: its MQTT listener and connection, the UDP port. */
    public static void stop(WifiActivity activity, ServiceController<UDPService> udp) throws Exception {
        Field listener = WifiActivity.class.getDeclaredField("mqttListener");
        listener.setAccessible(true);
        MqttService.removeMqttListener((MqttListener) listener.get(activity));
        if (MqttService.getMyMqtt() != null && MqttService.getMyMqtt().isConnect()) MqttService.getMyMqtt().disConnectMqtt();
        udp.destroy();
    }

    /** Creates the UDP service that WifiActivity binds, and returns the controller to destroy it. */
    public static ServiceController<UDPService> udpService() {
        ServiceController<UDPService> udp = Robolectric.buildService(UDPService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UDPService.class), udp.get().onBind(null));
        return udp;
    }

    /** Starts WifiActivity as AutoUpdater does, then the MQTT service it asks for. */
    public static WifiActivity startWifiActivity() {
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null && MqttService.class.getName().equals(started.getComponent().getClassName())) {
            Robolectric.buildService(MqttService.class, started).create();
        }
        return activity;
    }
}
