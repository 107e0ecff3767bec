/*
 * Message codes that MyMqtt places in Message.arg1 to select which MqttListener callback its
 * Handler invokes.
 */
package com.solmeno.smokeguard.mqtt;

public class MqttTag {
    public static final int  MQTT_STATE_CONNECTED= 0X01;
    public static final int MQTT_STATE_LOST= 0X02;
    public static final int MQTT_STATE_FAIL= 0X03;
    public static final int MQTT_STATE_RECEIVE= 0X04;
    public static final int MQTT_STATE_SEND_SUCC= 0X05;
}
