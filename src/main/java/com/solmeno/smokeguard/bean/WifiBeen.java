/*
 * Plain data holder with a getter and a setter for each field. The fields describe a device's
 * network setup: several MAC addresses, device and network state strings, MQTT URL and sub/pub
 * values, a UDP host, and a Wi-Fi entry's id, SSID, password and remarks. It has no logic or
 * validation, and every String field stays null until set.
 */
package com.solmeno.smokeguard.bean;

public class WifiBeen {
    private String dev_mac;
    private String BT_mac;
    private String local_mac;
    private String dev_state;
    private String net_state;
    private String MQTT_url;
    private String MQTT_sub;
    private String MQTT_pub;
    private String UDP_host;
    /**
     * A primitive, so an unset bean reads 0, which cannot be told apart from a real id of 0.
     */
    private int id;
    private String ssid;
    private String password;
    private String remarks;

    //蓝牙设备的mac地址
    public String getDev_mac() {
        return dev_mac;
    }

    public void setDev_mac(String dev_mac) {
        this.dev_mac = dev_mac;
    }

    public String getBT_mac() {
        return BT_mac;
    }

    /**
     * The lower-case parameter is stored in BT_mac as given, with no format check.
     */
    public void setBT_mac(String bt_mac) {
        this.BT_mac = bt_mac;
    }

    public String getLocal_mac() {
        return local_mac;
    }

    public void setLocal_mac(String local_mac) {
        this.local_mac = local_mac;
    }

    public String getDev_state() {
        return dev_state;
    }

    public void setDev_state(String dev_state) {
        this.dev_state = dev_state;
    }

    public String getNet_state() {
        return net_state;
    }

    public void setNet_state(String net_state) {
        this.net_state = net_state;
    }

    public String getMQTT_url() {
        return MQTT_url;
    }

    public void setMQTT_url(String MQTT_url) {
        this.MQTT_url = MQTT_url;
    }

    public String getMQTT_sub() {
        return MQTT_sub;
    }

    public void setMQTT_sub(String MQTT_sub) {
        this.MQTT_sub = MQTT_sub;
    }

    public String getMQTT_pub() {
        return MQTT_pub;
    }

    public void setMQTT_pub(String MQTT_pub) {
        this.MQTT_pub = MQTT_pub;
    }

    public String getUDP_host() {
        return UDP_host;
    }

    public void setUDP_host(String UDP_host) {
        this.UDP_host = UDP_host;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
