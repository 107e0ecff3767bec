package com.solmeno.smokeguard.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.solmeno.smokeguard.Datebase.DatebaseUitls;
import com.solmeno.smokeguard.R;
import com.solmeno.smokeguard.adapter.WifiListAdapter;
import com.solmeno.smokeguard.bean.WifiBeen;
import com.solmeno.smokeguard.bean.WifiListBeen;
import com.solmeno.smokeguard.mqtt.MqttListener;
import com.solmeno.smokeguard.mqtt.MqttService;
import com.solmeno.smokeguard.mqtt.MyMqtt;
import com.solmeno.smokeguard.service.KeepAppLifeService;
import com.solmeno.smokeguard.service.UDPService;
import com.solmeno.smokeguard.utils.CheckWifiLoginTask;
import com.solmeno.smokeguard.utils.DateUtils;
import com.solmeno.smokeguard.utils.GetMacAdress;
import com.solmeno.smokeguard.utils.LogUtil;
import com.solmeno.smokeguard.utils.MessageUtils;
import com.solmeno.smokeguard.utils.StaticUtils;
import com.solmeno.smokeguard.utils.StringUtils;
import com.solmeno.smokeguard.utils.SystemUtil;
import com.solmeno.smokeguard.utils.WifiAdmin;

import java.util.List;

/**
 * Handles clicks for the search button and the four menu buttons that open web pages.
 */
public class WifiActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Performs scanning, network creation and network removal; it is called from the background
     * scan task as well as from the connect and close paths.
     */
    private WifiAdmin wifiAdmin;
    /**
     * Local store of WifiBeen records, looked up by SSID or device MAC; onCreate calls init() on
     * it before any view or service code uses it.
     */
    private DatebaseUitls datebaseUtils;
    private ImageView search_wif_btn;                               //搜索按钮
    private ListView wifi_lv;                                       //wifiListView
    private Dialog menu_dialog;                                     //展示Dialog
    private ImageView home_page_btn, all_win_btn, products_btn, help_btn;
    private WebView web;                                            //Dialog里面的WebView
    /**
     * Written by MyAsyncTask.doInBackground on a worker thread with the raw scan list, then
     * replaced on the UI thread by the merged scan-plus-database list in initListViewData.
     */
    private List<WifiListBeen> result;
    private WifiListAdapter wifiListAdapter;
    /**
     * alertDialog holds the password prompt and updateRemarksDialog the remark editor; both are
     * fields so the dialog's own buttons can cancel them.
     */
    private android.app.AlertDialog alertDialog, updateRemarksDialog;

    /**
     * Each showSearchDialog call creates a new spinner and overwrites this field, so
     * dismissSearchDialog closes only the most recent one.
     */
    private ProgressDialog progressdlg = null;   //进度条

    private MessageUtils messageUtils;

    private static final String[] VIDEO_PERMISSIONS = {

            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    //权限请求码
    private static final int VIDEO_PERMISSIONS_CODE = 1;

    /**
     * MQTT
     */
    //MQTT控制
    private static boolean isMQConnect = false;
    /**
     * Defaults for both topics; MQTTReLoad replaces each with the stored value when the record
     * holds one other than "0".
     */
    private String topic_sub = "enkv-ai/server/yun";           //订阅主题
    private String topic_pub = "enkv-ai/server/yun";          //准备发送的主题

    //判断mqtt是否连接并发送
    private MqttListener mqttListener = new MqttListener() {
        @Override
        public void onSendSucc() {
        }

        // Subscribes at QoS 0 to whatever topic_sub holds at the moment of connection, so a topic
        // changed by MQTTReLoad is used on the next connect; the flag set here gates the
        // keep-alive publish.
        @Override
        public void onConnected() {
            MqttService.getMyMqtt().subTopic(topic_sub, 0);
            LogUtil.d("订阅主题" + topic_sub);
            isMQConnect = true;
            LogUtil.d("Mqtt连接成功(" + MyMqtt.host + ":" + MyMqtt.port + ")");
        }

        @Override
        public void onFail() {
            // Clearing the flag stops sendRepreatRunnable from publishing until onConnected runs
            // again.
            isMQConnect = false;
        }

        @Override
        public void onLost() {
            isMQConnect = false;
        }

        @Override
        public void onReceive(String msg) {
            LogUtil.d("Mqtt收到消息：" + msg);
            String msg_from = "MQTT";
            // MessageUtils classifies the message by content; only the msg_transmit result causes
            // the raw message to be relayed through UDPService.
            String d_msg = messageUtils.dealReceiveMsg(msg, msg_from);
            if (d_msg.equals(StaticUtils.msg_transmit)){
                //消息为透穿消息
                UDPService.UDPSend(msg);
            }
        }
    };

    /**
     * UDP
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder ibinder) {
            // The receive callback is attached only once the bound service is available, so UDP
            // messages reach this activity from that point on.
            UDPService udpService = ((UDPService.MyBinder) ibinder).getService();
            udpService.setReceiveCallback(new UDPService.receiveCallback() {
                @Override
                public void receiveMsg(String msg) {
                    String msg_from = "UDP";
                    // dealReceiveMsg runs before MQTTReLoad, so anything it records about the
                    // device is in place when the reload reads StaticUtils.devMac.
                    String d_msg = messageUtils.dealReceiveMsg(msg, msg_from);
                    if(d_msg.equals(StaticUtils.msg_isDevMsg)){
                        //是设备消息
                        MQTTReLoad();
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Page shown by showMenuPage after portalWifi reports a successful portal check.
     */
    private String webUrl = "http://192.168.4.1:8068";                                    //连接后的WEb页面
    /**
     * wifi适配器
     */
    private WifiListAdapter.onItemClickInterface onItemClickInterface = new WifiListAdapter.onItemClickInterface() {
        @Override
        public void wifiConnectBtn(String ssid) {
            // Takes the password from the first stored record for this SSID, otherwise a built-in
            // default, then starts the connection; the database lookup is repeated up to three
            // times here.
            String pwd = "";
            if (datebaseUtils.getWifiBeenListBySsid(ssid) != null && datebaseUtils.getWifiBeenListBySsid(ssid).size() > 0) {
                WifiBeen wifiBeen = datebaseUtils.getWifiBeenListBySsid(ssid).get(0);
                pwd = wifiBeen.getPassword();
            } else {
                pwd = "wf123456";
            }
            connectWifi(ssid, pwd);

        }

        @Override
        public void wifiEditRemarks(String ssid) {
            showUpdateRemarkDialog(ssid);
        }

        @Override
        public void wifiDeleteBtn(String ssid) {
            // Asks for confirmation first; on confirm the record is deleted and a rescan rebuilds
            // the list from the scan plus the remaining stored records.
            AlertDialog.Builder builder = new AlertDialog.Builder(WifiActivity.this);
            builder.setTitle("提示");
            builder.setMessage("您确定要删除" + ssid + "记录？");
            builder.setIcon(R.mipmap.applogo);
            builder.setCancelable(false);
            builder.setNegativeButton("取消", null);
            builder.setPositiveButton("确定！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Toast.makeText(WifiActivity.this, "删除" + ssid + "记录成功!", Toast.LENGTH_SHORT).show();
                    datebaseUtils.deleteBySsid(ssid);
                    MyAsyncTask myAsyncTask = new MyAsyncTask();
                    myAsyncTask.execute();
                }
            });
            builder.create().show();

        }
    };

    /**
     * 搜索wifi异步线程
     */
    class MyAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Scanning and reading results run off the main thread; several tasks can be in flight
            // at once (from onCreate, the search button, dialogs and teardown), and each
            // overwrites result.
            wifiAdmin.startScan(WifiActivity.this);
            //得到扫描结果
            result = wifiAdmin.getWifiList();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after the scan; dismissing is harmless when no spinner was
            // shown, and the adapter is rebuilt from the fresh results.
            super.onPostExecute(aVoid);
            dismissSearchDialog();
            initListViewData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the database is initialised before init() and the services, and
        // MessageUtils is built with the same database object the message callbacks use.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_wifi);
        getSupportActionBar().hide();
        //请求访问位置权限，API23+系统需要
        requestPermission();
        //初始化WifiAdmin
        wifiAdmin = new WifiAdmin(WifiActivity.this);
        datebaseUtils = new DatebaseUitls(this);
        datebaseUtils.init();
        //初始化按钮和页面数据
        init();
        //初始化MQTT
        initMqtt();
        //初始化UDP
        initUDP();

        messageUtils = new MessageUtils(this, datebaseUtils);
        messageUtils.initMessageUtils();
        // The first scan starts after a 200 ms pause and without a spinner, unlike the search
        // button path.
        try {
            Thread.sleep(200);
            MyAsyncTask myAsyncTask = new MyAsyncTask();
            myAsyncTask.execute();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化按钮和页面数据
     */
    public void init() {
        search_wif_btn = findViewById(R.id.search_wif_btn);
        wifi_lv = findViewById(R.id.wifi_lv);
        search_wif_btn.setOnClickListener(this);
        home_page_btn = findViewById(R.id.home_page_btn);
        home_page_btn.setOnClickListener(this);
        all_win_btn = findViewById(R.id.all_win_btn);
        all_win_btn.setOnClickListener(this);
        products_btn = findViewById(R.id.products_btn);
        products_btn.setOnClickListener(this);
        help_btn = findViewById(R.id.help_btn);
        help_btn.setOnClickListener(this);
        // The button row is measured with UNSPECIFIED specs to get its natural width, and the list
        // is given that same width so both columns line up; for example, a row measuring 900 px
        // makes the list 900 px wide.
        LinearLayout linearLayout = findViewById(R.id.buttons);
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        linearLayout.measure(w, h);
        int btnWidth = linearLayout.getMeasuredWidth();
        ViewGroup.LayoutParams layoutParams = wifi_lv.getLayoutParams();
        layoutParams.width = btnWidth;
        SystemUtil.setStatusBarColor(WifiActivity.this);
    }

    @Override
    protected void onResume() {
        // The keep-alive service is stopped while this screen is in the foreground and restarted
        // in onStop, so the two callbacks form a pair.
        Intent intent = new Intent(this, KeepAppLifeService.class);
        stopService(intent);
        super.onResume();
    }

    @Override
    protected void onStop() {
        Intent intent = new Intent(this, KeepAppLifeService.class);
        // From API 26 a service started while the app is leaving the foreground must be started
        // with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        super.onStop();
    }

    /**
     * 初始化MQTT
     */
    private void initMqtt() {
        // Starts the service, registers the listener, then posts the keep-alive loop with no
        // delay; its first run publishes only if the connection is already up.
        MqttService.start(this);
        MqttService.addMqttListener(mqttListener);
        myhandler.postDelayed(sendRepreatRunnable, 0);
    }

    private void initUDP() {
        // Paired with unbindService in onDestroy.
        UDPService.bind(this, connection);

    }

    public void MQTTReLoad() {
        MqttService.removeMqttListener(mqttListener);
        //获取设备MAC，检查数据库是否有该设备，有则获取MQTT地址和订阅，发送主题
        if (!StaticUtils.devMac.equals("0")) {
            List<WifiBeen> wifiBeenList = datebaseUtils.getWifiBeenListByDevMac(StaticUtils.devMac);
            if (wifiBeenList != null && wifiBeenList.size() > 0) {
                WifiBeen wifiBeen = wifiBeenList.get(0);
                if (wifiBeen.getMQTT_url() != null && !wifiBeen.getMQTT_url().equals("0.0.0.0")) {
                    MyMqtt.host = wifiBeen.getMQTT_url();
                    if (wifiBeen.getMQTT_sub() != null && !wifiBeen.getMQTT_sub().equals("0")) {
                        topic_sub = wifiBeen.getMQTT_sub();
                    }
                    if (wifiBeen.getMQTT_pub() != null && !wifiBeen.getMQTT_pub().equals("0")) {
                        topic_pub = wifiBeen.getMQTT_pub();
                    }
                }
            }
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        MqttService.addMqttListener(mqttListener);
    }

    /**
     * 权限请求函数
     */
    private void requestPermission() {
        //判断系统的Android SDK版本是否大于等于23,如果是则进行权限申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //调用系统权限申请的函数，requestPermissions参数: 上下文，需要检查的权限数组，请求码
            ActivityCompat.requestPermissions(this, VIDEO_PERMISSIONS, VIDEO_PERMISSIONS_CODE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //搜索wifi
            case R.id.search_wif_btn:
                // The spinner is shown before the scan starts so that onPostExecute has it to
                // close.
                showSearchDialog();
                MyAsyncTask myAsyncTask = new MyAsyncTask();
                myAsyncTask.execute();
                break;
            //首页
            case R.id.home_page_btn:
                // The four menu buttons open the web dialog with page addresses kept in
                // StaticUtils.
                showMenuPage(StaticUtils.home_pageUrl);
                break;
            //全屏
            case R.id.all_win_btn:
                showMenuPage(StaticUtils.all_winUrl);
                break;
            //商品
            case R.id.products_btn:
                showMenuPage(StaticUtils.productsUrl);
                break;
            //帮助
            case R.id.help_btn:
                showMenuPage(StaticUtils.helpUrl);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化listView
     */
    private void initListViewData() {
        // Merges the latest scan with all stored records into result and builds a new adapter on
        // each refresh rather than updating the old one.
        List<WifiBeen> localList = datebaseUtils.getAllWifi();
        result = StringUtils.combineList(result, localList);
        wifiListAdapter = new WifiListAdapter(this, onItemClickInterface, result);
        wifi_lv.setAdapter(wifiListAdapter);
    }

    public void showUpdateRemarkDialog(final String ssid) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.update_remarks, null);
        final EditText update_marks_text = view.findViewById(R.id.update_marks_text);
        // Precondition: a stored record for this SSID must exist, since get(0) is called on the
        // lookup result to prefill the current remark.
        update_marks_text.setText(datebaseUtils.getWifiBeenListBySsid(ssid).get(0).getRemarks());
        final Button update_marks_ok_btn = view.findViewById(R.id.update_marks_ok_btn);
        Button update_marks_cancel_btn = view.findViewById(R.id.update_marks_cancel_btn);
        update_marks_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (updateRemarksDialog != null) {
                    updateRemarksDialog.cancel();
                }
            }
        });
        update_marks_ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String marksText = update_marks_text.getText().toString();
                // An empty remark is rejected with a toast and the dialog stays open.
                if (marksText == null || marksText.equals("")) {
                    Toast.makeText(WifiActivity.this, "备注不能为空!", Toast.LENGTH_SHORT).show();
                } else {
                    // The remark is saved only if the record still exists; then the dialog closes
                    // and a rescan refreshes the list.
                    if (datebaseUtils.getWifiBeenListBySsid(ssid).size() > 0) {
                        WifiBeen wifiBeen1 = datebaseUtils.getWifiBeenListBySsid(ssid).get(0);
                        wifiBeen1.setRemarks(marksText);
                        datebaseUtils.updateWifiBeen(wifiBeen1);
                        Log.d("数据库", "修改备注成功");
                        if (updateRemarksDialog != null) {
                            updateRemarksDialog.cancel();
                        }
                        MyAsyncTask myAsyncTask = new MyAsyncTask();
                        myAsyncTask.execute();
                    }
                }
            }
        });
        builder.setView(view);
        builder.setCancelable(false);
        updateRemarksDialog = builder.create();
        updateRemarksDialog.show();
    }

    private void showSearchDialog() {
        // The spinner cannot be cancelled by the user, so it stays until dismissSearchDialog or
        // onPostExecute closes it.
        progressdlg = new ProgressDialog(WifiActivity.this);
        progressdlg.setCanceledOnTouchOutside(false);
        progressdlg.setCancelable(false);
        progressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressdlg.setMessage(getString(R.string.wait_moment));
        progressdlg.show();
    }

    private void dismissSearchDialog() {
        if (null != progressdlg)
            progressdlg.dismiss();
    }

    private String isConnectWifi = null;
    /**
     * Set when checkPortalRegister registers the portal receiver and reset to null by
     * dissBroadcastReceiver, whose null check prevents a second unregister.
     */
    BroadcastReceiver broadcastReceiver = null;

    /**
     * 连接WiFi
     *
     * @param wf_ssid
     * @param password
     */
    public void connectWifi(String wf_ssid, String password) {
        // The start time is read by the watchdog below and overwritten by every new attempt.
        connectWifiTime = System.currentTimeMillis();
        Toast.makeText(WifiActivity.this, "开始连接SSID:" + wf_ssid + "设备,请等！", Toast.LENGTH_SHORT).show();
        StaticUtils.wf_ssid = wf_ssid;
        wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(wf_ssid, password, 3));
        // The state receiver is registered right after the network is added, so the connect,
        // auth-error and Wi-Fi-state broadcasts for this attempt reach checkConnctWifi.
        checkWifiConnectRegister();
        showSearchDialog();
        Log.d("WifiAdmin", "开始连接wifi......,准备开启wifi检查广播");

        // Watchdog: after 16 s it acts only if more than 15 s have passed since the latest
        // attempt. Example: attempt at 0 s, retry at 5 s; the first watchdog fires at 16 s, sees
        // 11 s and does nothing, the second fires at 21 s and sees 16 s.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (connectWifiTime != 0) {
                    if ((System.currentTimeMillis() - connectWifiTime) > 15000) {
                        // Acts only while the Wi-Fi receiver is still registered, meaning neither
                        // a connection nor an auth error has been seen, and a spinner exists; it
                        // then cleans up and rescans.
                        if (checkWifiConnectReceiver != null && progressdlg != null) {
                            Toast.makeText(WifiActivity.this, "设备连接断开，返回重新连接！", Toast.LENGTH_SHORT).show();
                            dismissSearchDialog();
                            dissCheckWifiConnectReceiver();
                            dissBroadcastReceiver();
                            MyAsyncTask myAsyncTask = new MyAsyncTask();
                            myAsyncTask.execute();
                        }
                        Log.d("WifiAdmin", "wifi未连接成功。" + DateUtils.getDateYMDHMS());
                    }
                }
            }
        }, 1000 * 16);

    }

    /**
     * 打开弹框
     */
    public void showMenuPage(String url) {
        // Each call builds a new dialog and WebView and overwrites menu_dialog and web; links load
        // inside the WebView with JavaScript enabled.
        menu_dialog = new Dialog(this, R.style.menu_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.web_dialog, null);
        menu_dialog.setContentView(view);
        web = view.findViewById(R.id.web);
        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);//允许javascript执行
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        web.loadUrl(url);
        menu_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Auto-repeated key events are ignored; back walks the WebView history first and
                // at its root closes the page and runs teardown, then returns false so the
                // dialog's default back handling also runs.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (web.canGoBack()) {
                        web.goBack();
                        return true;
                    } else {
                        closeMenuPage();
                    }
                }
                return false;
            }
        });
        // The window is sized to full screen before show.
        menu_dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        menu_dialog.show();
        LogUtil.d("页面显示。。。。");
    }

    /**
     * Teardown after leaving a device page: close the dialog, unregister both receivers, forget
     * the device network, then rescan, with 100 ms pauses between steps on the calling thread.
     */
    private void closeMenuPage() {
        if (null != menu_dialog) {
            menu_dialog.dismiss();
        }
        try {
            dissBroadcastReceiver();
            Thread.sleep(100);
            dissCheckWifiConnectReceiver();
            Thread.sleep(100);
            wifiAdmin.removeWifi(StaticUtils.wf_ssid);
            Thread.sleep(100);
            MyAsyncTask myAsyncTask = new MyAsyncTask();
            myAsyncTask.execute();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示连接失败，确定密码弹框
     *
     * @param ssid
     */
    public void showConnectWifiDialog(final String ssid) {
        // The failed network is forgotten before asking again, so the retry in connectWifi adds it
        // with the new password.
        wifiAdmin.removeWifi(StaticUtils.wf_ssid);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.connect_wifi, null);
        final TextView wifi_ssid_tv = view.findViewById(R.id.wifi_ssid_tv);
        wifi_ssid_tv.setText(ssid);
        final TextView wifi_pwd_tv = view.findViewById(R.id.wifi_pwd_tv);
        final Button ok_btn = view.findViewById(R.id.ok_btn);
        Button cancel_btn = view.findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != alertDialog) {
                    alertDialog.cancel();
                }
            }
        });
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ssidTv = wifi_ssid_tv.getText().toString().trim();
                String pwdTv = wifi_pwd_tv.getText().toString().trim();
                // Updates the password of the stored record or inserts a new one, then reconnects
                // with that password; lookup and connect use the trimmed SSID text, while the
                // insert uses the ssid argument.
                if (datebaseUtils.getWifiBeenListBySsid(ssidTv).size() > 0) {
                    WifiBeen wifiBeen1 = datebaseUtils.getWifiBeenListBySsid(ssidTv).get(0);
                    wifiBeen1.setPassword(pwdTv);
                    datebaseUtils.updateWifiBeen(wifiBeen1);
                } else {
                    WifiBeen wifiBeen = new WifiBeen();
                    wifiBeen.setSsid(ssid);
                    wifiBeen.setPassword(pwdTv);
                    datebaseUtils.insertWifiBeen(wifiBeen);
                }
                connectWifi(ssidTv, pwdTv);
                if (null != alertDialog) {
                    alertDialog.cancel();
                }
            }
        });
        builder.setView(view);
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Zero until the first connectWifi call, and the watchdog does nothing while it is zero.
     */
    private long connectWifiTime = 0;

    /**
     * Constructed with the activity on the main thread, so the keep-alive runnable runs on the UI
     * thread.
     */
    private Handler myhandler = new Handler();

    public void checkPortalRegister() {
        // Each connectivity broadcast starts a fresh portal check. CONNECTIVITY_ACTION is a sticky
        // broadcast, so registering usually delivers the current state at once.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    Log.d("Portal广播", "加载几秒钟。。。。。");
                    portalWifi();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(broadcastReceiver, filter);
        Log.d("Portal广播", "Portal广播开启。。。。");
        Log.d("Portal广播", "开启时间：" + checkPortalFailTime);
    }

    @Override
    protected void onDestroy() {
        // Releases everything set up in onCreate and the connect flow: both receivers, the device
        // network, the keep-alive loop, the MQTT listener and the UDP binding.
        super.onDestroy();
        dissBroadcastReceiver();
        dissCheckWifiConnectReceiver();
        wifiAdmin.removeWifi(StaticUtils.wf_ssid);
        myhandler.removeCallbacks(sendRepreatRunnable);
        MqttService.removeMqttListener(mqttListener);
        unbindService(connection);

    }

    private void dissBroadcastReceiver() {
        // The null guard makes repeated calls harmless; closeMenuPage, the watchdog, the
        // portal-failure path and onDestroy all call this.
        if (null != broadcastReceiver) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
            Log.d("portal广播", "portal广播关闭。。。。");
        }
    }

    /**
     * The time of the first failed portal check in a run, and the count of failures since the last
     * reset; the count returns to 0 after the 15 s action or on success, and the next failure
     * restarts the window.
     */
    private long checkPortalFailTime = 0;
    private int checkPortalFailNums = 0;

    private void portalWifi() {
        // Failures count only while a web dialog exists. Example: failures at 0 s (count 1, time
        // set), 8 s (8 s elapsed, nothing) and 17 s (over 15 s, teardown scheduled, count back to
        // 0).
        CheckWifiLoginTask.checkWifi(new CheckWifiLoginTask.ICheckWifiCallBack() {
            @Override
            public void portalNetWork(boolean isPortal) {
                Log.d("Portal广播", "返回结果：" + isPortal + "时间" + DateUtils.getDateYMDHMS());
                dismissSearchDialog();
                if (!isPortal) {
                    if (null != menu_dialog) {
                        checkPortalFailNums++;
                        if (checkPortalFailNums == 1) {
                            checkPortalFailTime = System.currentTimeMillis();
                            LogUtil.d("设备连接断开！时间：" + checkPortalFailTime + "|次数：" + checkPortalFailNums);
                        }
                        if (checkPortalFailTime !=0){
                            if ((System.currentTimeMillis() - checkPortalFailTime) > 15000) {
                                LogUtil.d("设备连接断开！时间：" + System.currentTimeMillis() + "|次数：" + checkPortalFailNums);
                                // Acts only while the portal receiver is still registered;
                                // unregistering at once stops further checks, and the page closes
                                // 5 s later through closeMenuPage.
                                if (broadcastReceiver != null) {
                                    Toast.makeText(WifiActivity.this, "设备连接断开，5秒钟返回重新连接！", Toast.LENGTH_SHORT).show();
                                    dissBroadcastReceiver();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(WifiActivity.this, "设备连接断开，返回重新连接！", Toast.LENGTH_SHORT).show();
                                            closeMenuPage();
                                        }
                                    }, 1000 * 5);
                                }
                                checkPortalFailNums = 0;
                            }
                        }
                    }
                } else {
                    Log.d("Portal广播", "返回结果：连接成功");
                    Toast.makeText(WifiActivity.this, "设备连接成功，进入系统......", Toast.LENGTH_SHORT).show();
                    // On success any open page is replaced by the device page, and device details
                    // are requested over UDP while devMac is still the unknown value "0".
                    if (menu_dialog != null) {
                        menu_dialog.dismiss();
                    }
                    showMenuPage(webUrl);
                    checkPortalFailNums = 0;
                    //设备MAC未知时，通过UDP获取设备信息
                    if (StaticUtils.devMac.equals("0")) {
                        UDPService.getUDPDevMsg();
                    }
                }
            }
        });
    }


    /**
     * Receiver for the connect phase; it is non-null only while registered, which the watchdog
     * uses as the sign that the attempt is still pending.
     */
    private BroadcastReceiver checkWifiConnectReceiver = null;

    public void checkWifiConnectRegister() {
        checkWifiConnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkConnctWifi(context, intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);              //监听wifi是开关变化的状态
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(checkWifiConnectReceiver, filter);
        Log.d("WIFI广播", "WIFI广播开启。。。。");
    }


    private void dissCheckWifiConnectReceiver() {
        if (null != checkWifiConnectReceiver) {
            unregisterReceiver(checkWifiConnectReceiver);
            checkWifiConnectReceiver = null;
            Log.d("WIFI广播", "WIFI广播关闭。。。。");
        }
    }

    /**
     * Three independent checks, each matching one action; a connection to an "ECS-" SSID switches
     * to the portal phase by registering the portal receiver and removing this one.
     */
    private void checkConnctWifi(Context context, Intent intent) {

        if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            // The default of 123 keeps an intent without this extra from counting as an error.
            if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 123) == WifiManager.ERROR_AUTHENTICATING) {
                // Wrong password: stop waiting, close the spinner, ask again for the password of
                // the SSID being connected, and refresh the list.
                Toast.makeText(WifiActivity.this, "密码错误,请重新输入!", Toast.LENGTH_SHORT).show();
                Log.d("WifiAdmin", "密码错误!");
                dismissSearchDialog();
                dissCheckWifiConnectReceiver();
                showConnectWifiDialog(StaticUtils.wf_ssid);
                MyAsyncTask myAsyncTask = new MyAsyncTask();
                myAsyncTask.execute();
            }
        }

        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {  //检查wifi状态的变化
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            Log.d("WifiAdmin", "wifiState=" + wifiState);
            //已开启
            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifi_info = wifiManager.getConnectionInfo();
                // An enabled Wi-Fi radio moves on to the portal phase only when the current SSID
                // contains "ECS-"; contains also matches the quoted form getSSID returns.
                if (wifi_info.getSSID().contains("ECS-")) {
                    Log.d("WifiAdmin", "检测wifi连接成功......,准备开启portal检查广播");
                    checkPortalRegister();
                    dissCheckWifiConnectReceiver();
                }
            }
        }

        //判断是否wifi连接成功
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // The connected state of the Wi-Fi network is the trigger; the SSID check below limits
            // it to device networks.
            if (wifiNetworkInfo.isConnected()) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifi_info = wifiManager.getConnectionInfo();
                if (wifi_info.getSSID().contains("ECS-")) {
                    Log.d("WifiAdmin", "检测wifi连接成功......,准备开启portal检查广播");
                    checkPortalRegister();
                    dissCheckWifiConnectReceiver();

                    //获取本地无线网络适配器mac
                    StaticUtils.local_mac = GetMacAdress.getLocalMac();
                    // The local adapter MAC is saved into the first stored record for the SSID
                    // only when it is known, that is non-null and not "0".
                    if (StaticUtils.local_mac != null && !StaticUtils.local_mac.equals("0")) {
                        List<WifiBeen> wifiBeenList = datebaseUtils.getWifiBeenListBySsid(StaticUtils.wf_ssid);
                        if (wifiBeenList != null && wifiBeenList.size() > 0) {
                            WifiBeen wifiBeen = wifiBeenList.get(0);
                            wifiBeen.setLocal_mac(StaticUtils.local_mac);
                            datebaseUtils.updateWifiBeen(wifiBeen);
                        }
                    }

                }
            }
        }
    }

    /**
     * Topic for the keep-alive messages.
     */
    private String kong_pub = "enkv-ai/server/kong";

    Runnable sendRepreatRunnable = new Runnable() {
        @Override
        public void run() {
            // Publishes a single-space payload at QoS 0 only while isMQConnect is true.
            if (isMQConnect) {
                MqttService.getMyMqtt().pubMsg(kong_pub, " ", 0);
                LogUtil.d("向" + kong_pub + "发送空包,时间：" + DateUtils.getDateYMDHMS());
            }
            // Reposts itself every 50 s whether or not MQTT is connected, so the loop continues
            // across reconnects until onDestroy removes it.
            myhandler.postDelayed(this, 1000 * 50);
        }
    };
}
