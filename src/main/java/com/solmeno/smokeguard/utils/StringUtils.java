/*
 * Parses the message JSON into a string map and splits its D field on commas into a state and
 * further fields. Other helpers pull single values from those fields, check the password, and
 * build device information or notification text. combineList merges a Wi-Fi scan with stored
 * records into the list rows.
 */
package com.solmeno.smokeguard.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.solmeno.smokeguard.bean.WifiBeen;
import com.solmeno.smokeguard.bean.WifiListBeen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 消息格式：一个JSON对象 {"f_mac":..,"t_mac":..,"M":..,"D":"state,field..","P":..}
 */
public class StringUtils {
    /**
     * One Gson instance, shared by every call to getMqMap.
     */
    private static Gson gson = new Gson();

    /**
     * 合并扫描结果和本地记录：先是扫描到的（在线，带本地备注），再是本地有但没扫描到的（离线）
     */
    public static List<WifiListBeen> combineList(List<WifiListBeen> scanned, List<WifiBeen> stored) {
        // Example: scanned [ECS-A] with stored [ECS-A "客厅", ECS-B "x"] gives [ECS-A 客厅 online,
        // ECS-B x offline]. Duplicates in scanned stay in the list; a stored SSID that is already
        // listed is skipped.
        List<WifiListBeen> list = new ArrayList<>();
        Set<String> ssids = new LinkedHashSet<>();
        for (WifiListBeen been : scanned) {
            list.add(new WifiListBeen(been.getSsid(), remarksOf(been.getSsid(), stored), 1));
            ssids.add(been.getSsid());
        }
        for (WifiBeen wifiBeen : stored) {
            // add returns false when the SSID was already seen, which also keeps repeated stored
            // SSIDs to a single row.
            if (ssids.add(wifiBeen.getSsid())) {
                list.add(new WifiListBeen(wifiBeen.getSsid(), wifiBeen.getRemarks(), 0));
            }
        }
        return list;
    }

    /**
     * Returns the remark of the first record with that SSID, or null when none matches; ssid must
     * not be null.
     */
    private static String remarksOf(String ssid, List<WifiBeen> stored) {
        for (WifiBeen wifiBeen : stored) {
            if (ssid.equals(wifiBeen.getSsid())) return wifiBeen.getRemarks();
        }
        return null;
    }

    //检查消息是否合法：含 f_mac、t_mac、M、D 的JSON对象
    public static boolean checkArrivedMsg(String msg) {
        // RuntimeException covers Gson's syntax errors, so malformed text such as "{oops" gives
        // false.
        try {
            JsonElement element = JsonParser.parseString(msg);
            if (!element.isJsonObject()) return false;
            JsonObject object = element.getAsJsonObject();
            for (String key : new String[]{"f_mac", "t_mac", "M", "D"}) {
                // The value must be a string or a number; objects, arrays and JSON null are
                // rejected. P is not checked.
                if (!object.has(key) || !object.get(key).isJsonPrimitive()) return false;
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static Map<String, String> getMqMap(String msg) {
        // Call this after checkArrivedMsg: invalid JSON makes Gson throw.
        return gson.fromJson(msg, new TypeToken<HashMap<String, String>>() {}.getType());
    }

    private static String[] getD(String msg) {
        String d = getMqMap(msg).get("D");
        // A limit of -1 keeps trailing empty fields, so "010000," gives ["010000", ""]. A missing
        // D gives [""], so index 0 always exists.
        return d == null ? new String[]{""} : d.split(",", -1);
    }

    //消息状态：D的第一个字段
    public static String getMsgState(String msg) {
        // Example: a D of "0249,m,1" gives "0249".
        return getD(msg)[0];
    }

    //D的第二个字段
    public static String getD_Msg_D2(String msg) {
        String[] d = getD(msg);
        // Example: "010002,火灾演练" gives "火灾演练", and "0249" gives "".
        return d.length > 1 ? d[1] : "";
    }

    //校验发送方密码
    public static boolean checkIsOK(String msg, String psw) {
        // A null psw or a missing P gives false.
        return psw != null && psw.equals(getMqMap(msg).get("P"));
    }

    //报警文字：D中第一个逗号之后的内容
    public static String getMsgToNotifiMsg(String D) {
        // Only the first comma splits the text, for example "010002,a,b" gives "a,b"; with no
        // comma, the result is "".
        int i = D.indexOf(',');
        return i < 0 ? "" : D.substring(i + 1);
    }

    //按状态升序拼接全局消息的各部分
    public static String newNotifiMsg(Map<String, String> parts) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap sorts keys as strings, so {"010002":"b","010000":"","010001":"a"} gives
        // "ab". This order matches numeric order only while the keys have the same length.
        for (String text : new TreeMap<>(parts).values()) {
            sb.append(text);
        }
        return sb.toString();
    }

    //设备信息：0249加7个字段
    public static boolean isDevInfo(String msg) {
        String[] d = getD(msg);
        // Requires D to have exactly eight fields: "0249,m,1,1,h,s,p,u" is true, and the
        // seven-field form is false.
        return d[0].equals("0249") && d.length == 8;
    }

    public static Map<String, String> getDevMsgStr(String msg) {
        String[] d = getD(msg);
        // Keys map to d[1] through d[7]; call only when isDevInfo is true, because fewer fields
        // throw ArrayIndexOutOfBoundsException.
        String[] keys = {"dev_mac", "dev_state", "net_state", "mqtt_host", "mqtt_sub", "mqtt_pub", "UDP_host"};
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], d[i + 1]);
        }
        return map;
    }
}
