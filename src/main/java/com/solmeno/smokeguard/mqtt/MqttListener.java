package com.solmeno.smokeguard.mqtt;

public interface MqttListener {
    //响应链接
    void onConnected();
    //响应断线
    void onLost();
    //响应失败
    void onFail();
    //响应信息
    void onReceive(String msg);
    //响应发送成功
    void onSendSucc();
}
