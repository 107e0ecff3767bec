/*
 * Fetches the version JSON on a worker thread and compares its versionCode with the installed one.
 * When the server's code is higher, a dialog is posted to the main thread. When it is not higher,
 * or when fetching, parsing or reading versionCode fails, the flow goes on to WifiActivity.
 * Choosing update downloads the APK to update.apk in the app's external files directory under a
 * progress dialog, then opens the installer through a FileProvider URI. Cancelling, or a failed
 * download, opens WifiActivity. The context must be able to show dialogs, such as an Activity.
 */
package com.solmeno.smokeguard.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solmeno.smokeguard.activity.WifiActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 自动更新：读取服务器版本信息 {"versionCode":..,"versionName":..,"apkUrl":..}，
 * 有新版本时提示下载并安装，否则进入WifiActivity
 */
public class AutoUpdater {
    /**
     * Public and mutable so that the check can be pointed at another server, as the tests do; it
     * is read when CheckUpdate runs.
     */
    public static String checkUrl = "http://www.vendor.example/update/version.json";

    private Context mContext;
    /**
     * Worker threads post dialogs, toasts and activity starts through this handler so that they
     * run on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public AutoUpdater(Context context) {
        mContext = context;
    }

    public void CheckUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(checkUrl).openConnection();
                    // A connection or read that takes longer than 5 s throws, and the check falls
                    // through to WifiActivity.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    final JsonObject info;
                    // The try-with-resources block closes the reader, and with it the response
                    // stream, once the JSON is parsed.
                    try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                        info = JsonParser.parseReader(reader).getAsJsonObject();
                    }
                    long localCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                    // Example: a server versionCode of 2 against an installed 1 shows the dialog;
                    // a server code of 1 reaches startWifiActivity at the end. A missing
                    // versionCode gives null here, which throws and leads to WifiActivity.
                    if (info.get("versionCode").getAsLong() > localCode) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateDialog(info.get("versionName").getAsString(), info.get("apkUrl").getAsString());
                            }
                        });
                        // The return skips the fallback below, so only the dialog's buttons decide
                        // what comes next.
                        return;
                    }
                } catch (Exception e) {
                    LogUtil.d("检查更新失败：" + e.getMessage());
                }
                // Reached when the server version is not newer or when the check threw.
                startWifiActivity();
            }
        }).start();
    }

    private void startWifiActivity() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mContext.startActivity(new Intent(mContext, WifiActivity.class));
            }
        });
    }

    private void showUpdateDialog(String versionName, final String apkUrl) {
        // Because the dialog cannot be cancelled, the back key cannot close it; one of the two
        // buttons must carry the flow on.
        new AlertDialog.Builder(mContext)
                .setTitle("发现新版本")
                .setMessage("新版本：" + versionName + "，是否立即更新？")
                .setCancelable(false)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk(apkUrl);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startWifiActivity();
                    }
                })
                .show();
    }

    private void downloadApk(final String apkUrl) {
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("正在下载");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The fixed name means each download overwrites the previous update.apk.
        final File apkFile = new File(mContext.getExternalFilesDir(null), "update.apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    // getContentLength is -1 when the server sends no length; progress then stays
                    // at 0 while the download still completes.
                    final int total = conn.getContentLength();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apkFile)) {
                        byte[] buf = new byte[8192];
                        int n, done = 0;
                        // read returns -1 at the end of the stream, which ends the loop.
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            done += n;
                            // Progress is a percentage, for example 50000 of 200000 bytes gives
                            // 25.
                            if (total > 0) progressDialog.setProgress(done * 100 / total);
                        }
                    }
                    // This is posted only after the try-with-resources block has closed both
                    // streams, so the installer reads a complete file.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            installApk(apkFile);
                        }
                    });
                } catch (Exception e) {
                    LogUtil.d("下载更新失败：" + e.getMessage());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // A failed download still carries the flow on to WifiActivity after the toast.
                    startWifiActivity();
                }
            }
        }).start();
    }

    private void installApk(File apkFile) {
        Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI. NEW_TASK allows the start when
        // the context is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
