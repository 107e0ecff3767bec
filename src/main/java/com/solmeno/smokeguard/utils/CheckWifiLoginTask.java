/*
 * On a worker thread, requests checkUrl without following redirects and treats any status other
 * than 204 as a portal. A 200 page or a 302 redirect therefore counts as a portal, while an
 * exception such as a timeout or no route counts as no portal. The result is always posted to the
 * callback on the main thread.
 */
package com.solmeno.smokeguard.utils;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Portal检查：连通性检查地址在开放网络上返回204，设备热点返回它自己的页面
 */
public class CheckWifiLoginTask {
    public static String checkUrl = "http://connectivitycheck.gstatic.com/generate_204";

    public interface ICheckWifiCallBack {
        void portalNetWork(boolean isPortal);
    }

    public static void checkWifi(final ICheckWifiCallBack callBack) {
        // The handler is created here on the calling thread but bound to the main looper, so
        // checkWifi can be called from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isPortal;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(checkUrl).openConnection();
                    // Without this, a redirect to a login page could be followed and the final
                    // status seen instead of the 302.
                    conn.setInstanceFollowRedirects(false);
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    // A cached 204 could otherwise hide a network that now answers differently.
                    conn.setUseCaches(false);
                    isPortal = conn.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT;
                } catch (Exception e) {
                    // A failure is reported as false, the same as an open network.
                    isPortal = false;
                } finally {
                    // The connection is closed in every case, including after an exception.
                    if (conn != null) conn.disconnect();
                }
                final boolean result = isPortal;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.portalNetWork(result);
                    }
                });
            }
        }).start();
    }
}
