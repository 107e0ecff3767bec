/*
 * Holds process-wide mutable state shared by the messaging classes: identities and passwords that
 * verify messages, the result codes of MessageUtils.dealReceiveMsg, the maps that batch broadcasts
 * and throttle alarms, and the duplicate list. Any class can reassign these public static fields.
 */
package com.solmeno.smokeguard.utils;

import java.util.HashMap;

public class StaticUtils {
    public static String local_mac = "0";
    public static String devMac = "0";
    //设备ssid
    public static String wf_ssid = "0";
    //设备密码
    public static String dev_psw = "DEVICE_PASSWORD_PLACEHOLDER";//设备密码

    //本地通信用户密码
    public static String protal_psw = "PORTAL_PASSWORD_PLACEHOLDER";//本地用户消息通信密码

    /**
     * Besides these, dealReceiveMsg returns 0 when the caller needs to do nothing.
     */
    public static String msg_isDevMsg  = "1";
    public static String msg_transmit  = "2";

    public static HashMap<String,String> receiveMsgMap = new HashMap<String,String>();
    ///////////////////各设备上次发送报警通知的时间
    public static HashMap<String,String> udpWarnTimerMap = new HashMap<String,String>();

    /**
     * Keeps the M identifiers of handled messages and is constructed with a size of 50.
     */
    public static FixSizeLinkedList<String> repeatLinkedList = new FixSizeLinkedList<String>(50);

    //////////www相关
    //http接口模块
    public static String home_pageUrl = " http://www.vendor.example/update/down.php?type=www";
    public static String productsUrl = "http://www.vendor.example/update/down.php?type=cpshow";
    public static String helpUrl = "http://www.vendor.example/update/down.php?type=help";
    public static String all_winUrl = "http://www.vendor.example/update/down.php?type=cooperation";


}
