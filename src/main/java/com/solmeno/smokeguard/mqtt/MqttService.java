/*
 * Keeps one MyMqtt client in a static field and forwards every event it reports to each listener
 * in a static list. The client is built and connected in onCreate, so getMyMqtt returns null until
 * the service has been started and created. When the connection is lost, the listeners are told
 * first and then the client is restarted. Listeners can be added and removed from any thread, even
 * while an event is being delivered.
 */
package com.solmeno.smokeguard.mqtt;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 持有唯一的MyMqtt，把它的事件转给每个监听者，断线时重连
 */
public class MqttService extends Service {
    private static MyMqtt myMqtt;
    /**
     * A copy-on-write list is iterated over a snapshot, so a listener that removes itself inside a
     * callback causes no ConcurrentModificationException.
     */
    private static List<MqttListener> mqttListeners = new CopyOnWriteArrayList<>();

    public static void start(Context context) {
        context.startService(new Intent(context, MqttService.class));
    }

    public static MyMqtt getMyMqtt() {
        return myMqtt;
    }

    public static void addMqttListener(MqttListener listener) {
        // The contains check stops a second registration, so each listener gets each event only
        // once.
        if (!mqttListeners.contains(listener)) {
            mqttListeners.add(listener);
        }
    }

    public static void removeMqttListener(MqttListener listener) {
        mqttListeners.remove(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        myMqtt = new MyMqtt(new MqttListener() {
            @Override
            public void onConnected() {
                for (MqttListener listener : mqttListeners) listener.onConnected();
            }

            @Override
            public void onLost() {
                for (MqttListener listener : mqttListeners) listener.onLost();
                // The restart comes after the listeners are notified, so they see the loss before
                // any reconnection attempt.
                myMqtt.reStartMqtt();
            }

            @Override
            public void onFail() {
                for (MqttListener listener : mqttListeners) listener.onFail();
            }

            @Override
            public void onReceive(String msg) {
                for (MqttListener listener : mqttListeners) listener.onReceive(msg);
            }

            @Override
            public void onSendSucc() {
                for (MqttListener listener : mqttListeners) listener.onSendSucc();
            }
        });
        myMqtt.connectMqtt();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and builds a new MyMqtt.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
