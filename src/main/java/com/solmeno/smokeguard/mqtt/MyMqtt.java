/*
 * Wraps a Paho asynchronous MQTT client whose connection settings live in static fields shared by
 * every instance, so setMqttSetting must run before connectMqtt to take effect. Connect results,
 * lost connections, incoming payloads and delivery confirmations arrive on Paho threads; each
 * becomes a Message tagged with an MqttTag code and posted to a Handler, which calls the matching
 * MqttListener method on the thread that constructed this object. The isConnect flag, set by those
 * callbacks, gates pubMsg and subTopic. reStartMqtt closes the current client and builds a new
 * one.
 */
package com.solmeno.smokeguard.mqtt;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solmeno.smokeguard.utils.LogUtil;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Mqtt
 * 用于链接Mqtt服务器
 *
 */

public class MyMqtt {
    private String TAG = "MyMqtt";
    /**
     * True only between a successful connect and the next failure, loss or disconnect; written on
     * Paho threads, read on the caller's.
     */
    private boolean isConnect = false;
    public static String host="mqtt.example";
    public static String port="1883";
    public static String userID="demo-user";
    public static String passWord="YOUR_MQTT_PASSWORD";
    /**
     * Generated once at class load, so every instance shares it unless setMqttSetting replaces it.
     */
    public static String clientID=MqttClient.generateClientId();

    private MqttAsyncClient mqttClient = null;
    private MqttListener mMqttListener;

    /**
     * Applies to all instances; a client already built keeps its URI and ID, so call this before
     * connectMqtt or follow it with reStartMqtt.
     */
    public static void setMqttSetting(String host,String port,String userID,String passWord,String clientID) {
        MyMqtt.host = host;
        MyMqtt.port = port;
        MyMqtt.userID = userID;
        MyMqtt.passWord = passWord;
        MyMqtt.clientID = clientID;
    }

    public MyMqtt(MqttListener listener) {
        mMqttListener = listener;
    }

    //连接Mqtt
    public void connectMqtt() {
        try {
            mqttClient = new MqttAsyncClient("tcp://" + host + ":" + port, "ClientID" + clientID, new MemoryPersistence());
            // connect returns at once; success or failure reaches mIMqttActionListener later on a
            // Paho thread.
            mqttClient.connect(getOptions(), null, mIMqttActionListener);
            mqttClient.setCallback(mMqttCallback);
        } catch (MqttException e) {
            e.printStackTrace();
            // Errors thrown while building or starting the client take the same failure path, so
            // the listener sees onFail in both cases.
            mIMqttActionListener.onFailure(null, e);
        }
    }

    //重启MQTT
    public void reStartMqtt() {
        LogUtil.d("Mqtt断线重连。。。");
        // The old client is closed and cleared before connectMqtt assigns a new one.
        disConnectMqtt();
        connectMqtt();
    }

    //断开Mqtt
    public void disConnectMqtt() {
        try {
            // waitForCompletion blocks the calling thread until the disconnect finishes, so close
            // runs on a disconnected client.
            if (mqttClient.isConnected()) mqttClient.disconnect().waitForCompletion();
            mqttClient.close();
            mqttClient = null;
            isConnect = false;
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param pub_topic mqtt主题
     * @param payload msg 消息内容
     * @param qos
     *     消息的服务质量，可分为3个等级。
     *         0：至多一次，消息的发布完全依赖底层 TCP/IP网络。会发生消息丢失或重复。
     *         消息发布时MessageID为0当调用方法client.publish( topic, qos, payload)时，qos取值为0即可。一般消息推送应用会采用该方式，即使丢失个把消息也不会造成大的影响。
     *
     *         1：至少一次，确保消息到达，但消息重复可能会发生。消息发布时MessageID不为0当调用方法client.publish( topic, qos, payload)时，qos取值为1。
     *
     *         2：只有一次，确保消息到达一次。
     *         消息发布时MessageID不为0
     *         当调用方法client.publish( topic, qos, payload)时，qos取值为2。
     *         一般情况下不建议使用这种方式，它的开销比较高。
     */
    public void pubMsg(String pub_topic, String payload, int qos) {
        // Messages published before onConnected or after a loss are dropped with only a log line,
        // not queued.
        if (!isConnect) {
            Log.d(TAG, "Mqtt连接未打开");
            return;
        }
        try {
            // getBytes uses the platform default charset; retained is false, so the broker does
            // not keep the message for later subscribers.
            mqttClient.publish(pub_topic, payload.getBytes(), qos, false);
            Log.d(pub_topic+"主题：", payload);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void subTopic(String sub_topic, int qos) {
        // With a clean session, subscriptions do not survive a reconnect, so they must be made
        // again after each onConnected.
        if (!isConnect) {
            Log.d(TAG, "Mqtt连接未打开");
            return;
        }
        try {
            mqttClient.subscribe(sub_topic, qos);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    //参数设置
    private MqttConnectOptions getOptions() {
        MqttConnectOptions options = new MqttConnectOptions();
        // Clean session means the broker keeps no subscriptions or queued messages from an earlier
        // connection.
        options.setCleanSession(true);
        // Credentials are sent only when both are non-empty; otherwise the connection is made
        // without a user name.
        if (userID != null && userID.length() > 0 && passWord != null && passWord.length() > 0) {
            options.setUserName(userID);
            options.setPassword(passWord.toCharArray());
        }
        // Gives up connecting after 10 seconds, and pings after 30 idle seconds so a dead link is
        // reported through connectionLost.
        options.setConnectionTimeout(10);
        options.setKeepAliveInterval(30);

        return options;
    }

    public boolean isConnect() {
        return isConnect;
    }

    //链接服务器监听
    private IMqttActionListener mIMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            // Set on the Paho thread before the message is posted, so pubMsg is already allowed
            // when onConnected runs.
            isConnect = true;
            Message msg = new Message();
            msg.arg1 = MqttTag.MQTT_STATE_CONNECTED;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            isConnect = false;
            Message msg = new Message();
            msg.arg1 = MqttTag.MQTT_STATE_FAIL;
            mHandler.sendMessage(msg);
        }
    };
    //Mqtt监听（接受数据）
    private MqttCallback mMqttCallback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable throwable) {
            //与后台链接丢失时触发
            isConnect = false;
            Message msg = new Message();
            msg.arg1 = MqttTag.MQTT_STATE_LOST;
            mHandler.sendMessage(msg);
        }

        @Override
        public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
            // The payload is decoded with the default charset, mirroring pubMsg, and carried to
            // the Handler in msg.obj.
            Message msg = new Message();
            msg.arg1 = MqttTag.MQTT_STATE_RECEIVE;
            //获取订阅接收到的数据
            msg.obj=new String(mqttMessage.getPayload());
            mHandler.sendMessage(msg);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
            //触发告知发送成功
            Message msg = new Message();
            // Fires once per published message, after its QoS flow completes.
            msg.arg1 = MqttTag.MQTT_STATE_SEND_SUCC;
            mHandler.sendMessage(msg);
        }
    };

    //用于接收Mqtt的数据
    private Handler mHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Codes outside MqttTag fall through and are ignored; returning true tells the Handler
            // the message was fully handled.
            switch (message.arg1){
                case   MqttTag.MQTT_STATE_CONNECTED:
                    mMqttListener.onConnected();
                    break;
                case   MqttTag.MQTT_STATE_LOST:
                    mMqttListener.onLost();
                    break;
                case   MqttTag.MQTT_STATE_FAIL:
                    mMqttListener.onFail();
                    break;
                case   MqttTag.MQTT_STATE_RECEIVE:
                    mMqttListener.onReceive((String)message.obj);
                    break;
                case   MqttTag.MQTT_STATE_SEND_SUCC:
                    mMqttListener.onSendSucc();
                    break;
            }
            return true;
        }
    });

    public static String getClientID(){
        return clientID;
    }
}
