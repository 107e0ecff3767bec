/*
 * Wraps WifiManager for the device hotspot flow. startScan turns Wi-Fi on and asks for a scan.
 * getWifiList later reads the cached results and keeps the SSIDs containing "ECS-", once each, in
 * first-seen order, marked online. CreateWifiInfo builds a configuration that addNetwork adds and
 * connects to. removeWifi deletes every configured network with the same quoted SSID.
 */
package com.solmeno.smokeguard.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.solmeno.smokeguard.bean.WifiListBeen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Wi-Fi管理：扫描、列出设备热点（ECS-）、连接、删除
 */
public class WifiAdmin {
    private WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        // The application context keeps the manager from holding on to an activity.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    //打开Wi-Fi并开始扫描
    public void startScan(Context context) {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        // The scan runs asynchronously; its results appear later through getScanResults.
        mWifiManager.startScan();
    }

    //扫描到的设备热点，每个SSID一次
    public List<WifiListBeen> getWifiList() {
        Set<String> ssids = new LinkedHashSet<>();
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                // contains matches "ECS-" anywhere in the name; several access points that share
                // one SSID collapse into one entry.
                if (scanResult.SSID != null && scanResult.SSID.contains("ECS-")) {
                    ssids.add(scanResult.SSID);
                }
            }
        }
        List<WifiListBeen> list = new ArrayList<>();
        for (String ssid : ssids) {
            // The remark is null here; combineList fills it in from the stored records.
            list.add(new WifiListBeen(ssid, null, 1));
        }
        return list;
    }

    //type 3：WPA-PSK
    public WifiConfiguration CreateWifiInfo(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects a plain-text SSID wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";
        // For any type other than 3, only the SSID is set and no key management is chosen.
        if (type == 3) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    //添加网络并连接
    public void addNetwork(WifiConfiguration config) {
        int netId = mWifiManager.addNetwork(config);
        // true asks the system to connect to this network.
        mWifiManager.enableNetwork(netId, true);
    }

    //删除已配置的网络
    public void removeWifi(String ssid) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null) return;
        for (WifiConfiguration config : configs) {
            // The comparison uses the quoted form that CreateWifiInfo stores; every match is
            // removed.
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                mWifiManager.removeNetwork(config.networkId);
            }
        }
    }
}
