/*
 * Finds the interface named wlan0 and formats its hardware address. The address is returned as
 * uppercase hex with no separators, or as "0" when it cannot be read.
 */
package com.solmeno.smokeguard.utils;

import java.net.NetworkInterface;
import java.util.Collections;

public class GetMacAdress {
    //本机无线网卡MAC：12位大写十六进制，无冒号；读取不到时为"0"
    public static String getLocalMac() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0, in any case, is used; if none exists, the loop
                // ends and "0" is returned.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0) return "0";
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // The Byte argument is formatted as two unsigned hex digits, for example 0x0A
                    // gives "0A" and -1 gives "FF".
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // Any error here ends in the "0" returned below.
            e.printStackTrace();
        }
        return "0";
    }
}
