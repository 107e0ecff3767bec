/*
 * One row of the Wi-Fi list: the SSID, its stored remark (null when none is known) and isOnline,
 * which is 1 when the latest scan saw the SSID and 0 when only a local record has it.
 */
package com.solmeno.smokeguard.bean;

/**
 * Wi-Fi列表的一行
 */
public class WifiListBeen {
    private String ssid;
    private String remarks;
    //1：在最近一次扫描中，0：只在本地记录中
    private int isOnline;

    public WifiListBeen(String ssid, String remarks, int isOnline) {
        this.ssid = ssid;
        this.remarks = remarks;
        this.isOnline = isOnline;
    }

    public String getSsid() {
        return ssid;
    }

    public String getRemarks() {
        return remarks;
    }

    public int getIsOnline() {
        return isOnline;
    }
}
