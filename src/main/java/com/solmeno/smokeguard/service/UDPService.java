/*
 * onCreate opens a UDP socket on localPort and starts a thread that receives datagrams until
 * onDestroy closes that socket. Each datagram is decoded as UTF-8 and handed to the callback on
 * the main thread. Clients call bind, take the instance from MyBinder and set their callback.
 * Sending is static and runs on a new thread through the same static socket, to host and port, so
 * it only works once onCreate has opened the socket. getUDPDevMsg builds the device-information
 * request in the JSON message format and sends it this way.
 */
package com.solmeno.smokeguard.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.Gson;
import com.solmeno.smokeguard.utils.LogUtil;
import com.solmeno.smokeguard.utils.StaticUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 与设备的UDP通信
 */
public class UDPService extends Service {
    //设备地址（设备热点的网关）和端口
    public static String host = "192.168.4.1";
    public static int port = 8066;
    //本机接收端口
    public static int localPort = 8067;

    /**
     * Static so that UDPSend can use it without a bound instance; each onCreate replaces it.
     */
    private static DatagramSocket socket;
    /**
     * Set by the bound client and read only inside the main-thread runnable, at delivery time.
     */
    private receiveCallback callback;
    /**
     * Bound to the main looper so that callbacks can touch the UI.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public interface receiveCallback {
        void receiveMsg(String msg);
    }

    public class MyBinder extends Binder {
        public UDPService getService() {
            return UDPService.this;
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service on the first bind, which opens the socket.
     */
    public static void bind(Context context, ServiceConnection connection) {
        context.bindService(new Intent(context, UDPService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void setReceiveCallback(receiveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // If the port is taken, the method returns early and no receive thread is started.
            socket = new DatagramSocket(localPort);
        } catch (Exception e) {
            LogUtil.d("UDP端口打开失败：" + e.getMessage());
            return;
        }
        // The thread loops on this local copy, so it keeps watching the socket it started with
        // even if a later onCreate replaces the static field.
        final DatagramSocket mySocket = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Java discards the bytes of a datagram longer than 4096; only the first 4096 are
                // read.
                byte[] buf = new byte[4096];
                while (!mySocket.isClosed()) {
                    try {
                        // A fresh packet each time resets the length to the whole buffer, because
                        // receive shrinks the length to the last datagram's size.
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        mySocket.receive(packet);
                        // The text is decoded before the buffer is reused, so the posted message
                        // cannot be overwritten by the next datagram.
                        final String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                        LogUtil.d("UDP收到消息：" + msg);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // When no callback is set, the message is dropped; it has still
                                // been logged above.
                                if (callback != null) callback.receiveMsg(msg);
                            }
                        });
                    } catch (Exception e) {
                        // The close in onDestroy makes receive throw; the loop condition then sees
                        // the closed socket and the thread ends.
                        LogUtil.d("UDP接收结束：" + e.getMessage());
                    }
                }
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (socket != null) socket.close();
    }

    //发送消息给设备（子线程）
    public static void UDPSend(final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = msg.getBytes(StandardCharsets.UTF_8);
                    // getByName with a literal IP address needs no DNS lookup.
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                    LogUtil.d("UDP发送：" + msg);
                } catch (Exception e) {
                    LogUtil.d("UDP发送失败：" + e.getMessage());
                }
            }
        }).start();
    }

    //请求设备信息（0249）
    public static void getUDPDevMsg() {
        // LinkedHashMap keeps the JSON fields in insertion order: f_mac, t_mac, M, D, P. M is the
        // current time in milliseconds, so each request gets its own value.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("f_mac", StaticUtils.local_mac);
        map.put("t_mac", "000000000000");
        map.put("M", String.valueOf(System.currentTimeMillis()));
        map.put("D", "0249");
        map.put("P", StaticUtils.dev_psw);
        UDPSend(new Gson().toJson(map));
    }
}
