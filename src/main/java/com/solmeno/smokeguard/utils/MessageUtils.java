/*
 * Routes incoming message strings from UDP or MQTT to user notifications and to stored device
 * records. dealReceiveMsg validates a message and drops any whose M field is already in the shared
 * StaticUtils.repeatLinkedList. It then either posts the message to msghandler for delayed
 * handling or handles it inline and returns a code to the caller. The handler sends what 2 to
 * protalNotifi, what 3 to udpWarnNotifi and what 1 to a toast, which isMyDevInfo posts after
 * saving device details. initMessageUtils must run before any message reaches the handler, because
 * both notification paths call notifiUtils.
 */
package com.solmeno.smokeguard.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solmeno.smokeguard.Datebase.DatebaseUitls;
import com.solmeno.smokeguard.bean.WifiBeen;

import java.util.List;
import java.util.Map;

public class MessageUtils {
    public DatebaseUitls datebaseUitls;
    /**
     * Stays null until initMessageUtils runs, so any alarm or broadcast handled before then would
     * fail at sendNotification.
     */
    public NotifiUtils notifiUtils;

    public Context context;
    /////////子线程中开启Handler,需要在子线程中进行Looper的初始化，并且调用Looper.loop()进行消息循环，使得Handler可以接收到消息。
    //////////// 但是在主线程中创建Handler，不需要手动进行Looper的初始化，因为在应用启动时，系统已经为主线程中初始化好了Looper。
    private Handler msghandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message carries a single what value, so at most one of these independent checks
            // matches.
            if (msg.what == 1){
                Toast.makeText(context, "设备基础信息更新!", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 2){
                // obj is the raw message string that dealReceiveMsg attached, so toString returns
                // it unchanged.
                String msgStr = msg.obj.toString();
                protalNotifi(msgStr);//执行消息
            }
            if (msg.what == 3){
                String msgStr = msg.obj.toString();
                udpWarnNotifi(msgStr);//执行消息
            }
        }
    };

    public MessageUtils(Context context,DatebaseUitls datebaseUitls) {
        this.context = context;
        this.datebaseUitls = datebaseUitls;
    }

    public void initMessageUtils(){
        notifiUtils = new NotifiUtils(context);
        notifiUtils.initNotifiUtils();
    }
    /////////处理收到的消息,防止重复，规则字段检测，功能需求，等等
    public String dealReceiveMsg(String msgStr,String msgTransport){
        // Result code: 0 when the caller needs to do nothing, StaticUtils.msg_isDevMsg when a UDP
        // device-info message was stored, and StaticUtils.msg_transmit when an MQTT message should
        // be forwarded.
        String result = "0";
        boolean isArrivedMsg = StringUtils.checkArrivedMsg(msgStr);
        if (isArrivedMsg){
            Map<String, String> map = StringUtils.getMqMap(msgStr);
            String f_mac = map.get("f_mac");
            String m = map.get("M");
            try {
                // Blocks the calling thread for 100 ms on every valid message, before the
                // duplicate check.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Only the first arrival of a given M value is handled; a repeat still held in the
            // list returns 0 with no side effects.
            if (!StaticUtils.repeatLinkedList.contains(m)){

                // The f_mac test comes first, so a message from this sender goes to protalNotifi
                // even if its state is 0250.
                if (f_mac.equals("MSG000000001")){//处理全局消息
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = msgStr;
                    // Handled 500 ms later on the handler's thread instead of here, so the caller
                    // gets 0 back at once.
                    msghandler.sendMessageDelayed(msg,500);//发送消息给handler
                } else if (StringUtils.getMsgState(msgStr).equals("0250")) {//处理UDP报警消息
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = msgStr;
                    msghandler.sendMessageDelayed(msg,500);//发送消息给handler
                }
                else if (StringUtils.getMsgState(msgStr).equals("0249")) {//处理本机节点信息
                    ///////子设备广播--移动端- 处理第一次连接网络的设备记忆到本地
                    try {
                        // Adds a further 200 ms block for every 0249 message, on both transports,
                        // although only UDP messages are then inspected.
                        Thread.sleep(200);
                        if (msgTransport!=null&&msgTransport.equals("UDP")){
                            boolean isDevInfo = isMyDevInfo(msgStr);
                            if (isDevInfo){
                                //标记为设备信息消息
                                result = StaticUtils.msg_isDevMsg;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                else{//处理正常数据
                    // Only MQTT traffic that matches no other branch is marked for forwarding;
                    // unmatched UDP traffic returns 0.
                    if (msgTransport!=null&&msgTransport.equals("MQTT")) {//处理mqtt数据转发
                        result =StaticUtils.msg_transmit;
                        LogUtil.d("Mqtt收到(不是自己的)消息（UDP转走），请检查！");
                    }
                }
                // Recorded after handling, so the M value is remembered even when no branch acted
                // on the message.
                StaticUtils.repeatLinkedList.add(m);
            }
        }else {
            LogUtil.d("收到的数据（不合法），不处理！");
        }
        return result;
    }

    /**
     * Sends an alarm notification for a device stored in the database, at most once per 300
     * seconds per sender MAC.
     */
    public void udpWarnNotifi(String msgStr){
        Map<String, String> map = StringUtils.getMqMap(msgStr);
        String f_mac = map.get("f_mac");
        String t_mac = map.get("t_mac");
        String D_str = map.get("D");
        String m = map.get("M");
        // Only the first record matching the sender's MAC is used; with no record the message is
        // logged and ignored.
        List<WifiBeen> BeenList_devm = datebaseUitls.getWifiBeenListByDevMac(f_mac);
        if (BeenList_devm!=null&&BeenList_devm.size()>0){
            WifiBeen myWifiBeen = BeenList_devm.get(0);
            String dev_psw = myWifiBeen.getPassword();
            // Example: password abcdefgh gives cdefgh, while abc stays abc because the start index
            // is clamped at 0.
            dev_psw = dev_psw.substring(Math.max(0, dev_psw.length() - 6), dev_psw.length());//后6位（不足6位取全部）
            boolean isMySend = StringUtils.checkIsOK(msgStr,dev_psw);
            if (isMySend){
                long nowTime = DateUtils.getNowTime();
                // The timestamp is written only when a notification is actually sent, so an alarm
                // whose text maps to nothing does not restart the 300 second window.
                if (StaticUtils.udpWarnTimerMap.containsKey(f_mac)){//判断已经存在
                    String lastMsgTimeStr = StaticUtils.udpWarnTimerMap.get(f_mac);
                    // Timestamps are stored as decimal strings, so parseLong reads back the value
                    // that a put below wrote.
                    long lastMsgTime = Long.parseLong(lastMsgTimeStr);
                    long timeDiffrence = DateUtils.getTimeDiffrence(lastMsgTime, nowTime);//单位：秒
                    // Exactly 300 seconds still counts as too soon: with the last send at t, an
                    // alarm at t+300 is dropped and one at t+301 goes out.
                    if (timeDiffrence > 300) {//超过300秒才发通知
                        String massage = StringUtils.getMsgToNotifiMsg(D_str);
                        if (massage != null && massage.length() > 0) {
                            String logMsg = "收到(警报）消息"+D_str+"，通知发送："+massage+"发送时间："+nowTime+"，上次发送时间："+lastMsgTime+"，时间差："+DateUtils.getTimeDiffrence(lastMsgTime, nowTime)+"秒";
                            LogUtil.d(logMsg);
                            notifiUtils.sendNotification("设备"+myWifiBeen.getSsid()+"("+myWifiBeen.getRemarks()+")"+"报警通知", massage);
                            StaticUtils.udpWarnTimerMap.put(f_mac, Long.toString(nowTime));
                        }
                    }else {
                        LogUtil.d("收到(警报）消息，不发送通知时间未到！当前时间："+nowTime+"，上次发送时间："+lastMsgTime+"，时间差："+DateUtils.getTimeDiffrence(lastMsgTime, nowTime)+"秒");
                    }
                }else {
                    // No earlier entry for this MAC in the map, so the alarm is sent without any
                    // time check.
                    String massage = StringUtils.getMsgToNotifiMsg(D_str);
                    if (massage != null && massage.length() > 0) {
                        String logMsg = "收到(警报）消息"+D_str+"，通知发送："+massage+"发送时间："+nowTime+"上次发送时间："+"空";
                        LogUtil.d(logMsg);
                        notifiUtils.sendNotification("设备"+myWifiBeen.getSsid()+"("+myWifiBeen.getRemarks()+")"+"报警通知", massage);
                        StaticUtils.udpWarnTimerMap.put(f_mac, Long.toString(nowTime));
                    }
                }
            }else {
                LogUtil.d("收到(警报）消息（密码不对），请检查！");
            }
        }else {
            LogUtil.d("收到(警报）消息(不是我的)，请检查！");
        }

    }
    /**
     * Handles messages from the global sender: verifies them with StaticUtils.protal_psw, collects
     * their state and D2 values, and notifies once the 010000 state arrives.
     */
    public void protalNotifi(String msgStr){
        Map<String, String> map = StringUtils.getMqMap(msgStr);
        String f_mac = map.get("f_mac");
        String t_mac = map.get("t_mac");
        String D_str = map.get("D");

        boolean isMySend = StringUtils.checkIsOK(msgStr,StaticUtils.protal_psw);
        if (isMySend) {
            boolean isMyT_mac = false;
            // Accepted targets are the all-zero MAC or this device's StaticUtils.local_mac; other
            // messages are silently skipped.
            if (t_mac.equals("000000000000")||t_mac.equals(StaticUtils.local_mac)){
                isMyT_mac = true;
            }
            if (isMyT_mac){
                String msgState = StringUtils.getMsgState(msgStr);// 收集收到的广播消息
                String d2Msg = StringUtils.getD_Msg_D2(msgStr);// 收集收到的广播消息
                // Keyed by state, so a later message with the same state replaces the earlier
                // value until the map is flushed.
                StaticUtils.receiveMsgMap.put(msgState,d2Msg);
                // Messages with other states only accumulate; this state builds one notification
                // from everything collected so far.
                if (msgState.equals("010000")){
                    String message = StringUtils.newNotifiMsg(StaticUtils.receiveMsgMap);
                    if (message!=null&&message.length()>0){
                        LogUtil.d("收到(全局)消息"+D_str+"，通知发送："+message);
                        notifiUtils.sendNotification("烟卫士消息", message);
                        // Cleared only after a non-empty notification, so if newNotifiMsg returns
                        // nothing the collected values carry over to the next 010000 message.
                        StaticUtils.receiveMsgMap.clear();
                    }
                }
            }
        }else {
            LogUtil.d("收到(全局广播)消息（密码不对），请检查！");
        }
    }
    /**
     * Saves device details from a device-info message into the first stored record whose SSID is
     * StaticUtils.wf_ssid. Returns true whenever the parsed dev_mac has 12 characters, even if no
     * such record exists.
     */
    public boolean isMyDevInfo(String msgStr){
        boolean isMy = false;
        boolean isDevMsg = StringUtils.isDevInfo(msgStr);
        if (isDevMsg){
            Map<String, String> devMap = StringUtils.getDevMsgStr(msgStr);
            String devMsgStr = devMap.get("dev_mac");
            if (devMsgStr.length()==12){
                isMy = true;
                ///////////转存子设备信息
                String dev_mac = devMap.get("dev_mac");
                String dev_state = devMap.get("dev_state");
                String net_state = devMap.get("net_state");
                String mqtt_host = devMap.get("mqtt_host");
                String mqtt_sub = devMap.get("mqtt_sub");
                String mqtt_pub = devMap.get("mqtt_pub");
                String udp_host = devMap.get("UDP_host");

                // The record is found through StaticUtils.wf_ssid rather than by the reported
                // dev_mac.
                List<WifiBeen> WifiBeenList_mySSID = datebaseUitls.getWifiBeenListBySsid(StaticUtils.wf_ssid);
                if (WifiBeenList_mySSID!=null&&WifiBeenList_mySSID.size()>0){
                    WifiBeen myWifiBeen = WifiBeenList_mySSID.get(0);
                    myWifiBeen.setDev_mac(dev_mac);
                    myWifiBeen.setDev_state(dev_state);
                    myWifiBeen.setNet_state(net_state);
                    myWifiBeen.setMQTT_url(mqtt_host);
                    myWifiBeen.setMQTT_sub(mqtt_sub);
                    myWifiBeen.setMQTT_pub(mqtt_pub);
                    myWifiBeen.setUDP_host(udp_host);
                    datebaseUitls.updateWifiBeen(myWifiBeen);
                    StaticUtils.devMac = dev_mac;
                    LogUtil.d("设备基础信息--修改："+myWifiBeen.toString());
                    Message msg = new Message();
                    msg.what = 1;
                    // Sent without delay; the handler then shows the update toast on its own
                    // thread.
                    msghandler.sendMessage(msg);

                }
            }

        }
        return isMy;
    }

}
