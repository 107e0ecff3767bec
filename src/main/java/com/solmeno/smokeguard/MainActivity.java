/*
 * On start, hides the action bar and colours the status bar. On Android 6.0 and later it checks
 * four permissions: if all are granted it starts the AutoUpdater check at once, otherwise it
 * requests them under code 100. The permission callback then either starts the same update check
 * or shows a dialog that leads to the app's system settings page. Below Android 6.0, neither the
 * request nor the update check runs from this activity.
 */
package com.solmeno.smokeguard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.solmeno.smokeguard.utils.AutoUpdater;
import com.solmeno.smokeguard.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity  {

    /**
     * Built on first need and kept, so later denials show the same dialog instead of a new one.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        SystemUtil.setStatusBarColor(MainActivity.this);
        // Any exception from the permission check or from starting the update is shown as a short
        // toast with its message instead of escaping onCreate.
        try {

             /*
            Android 6.0 运行时权限
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] strings = {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.INTERNET};
                List<String> mPermissionList = new ArrayList<>();
                for (int i = 0; i < strings.length; i++) {
                    if (ActivityCompat.checkSelfPermission(this, strings[i]) != PackageManager.PERMISSION_GRANTED) {
                        mPermissionList.add(strings[i]);
                    }
                }
                if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
                    // The whole array is requested, including permissions already granted; the
                    // code 100 ties the answer to onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, strings, 100);
                } else {
                    //说明权限都已经通过，可以做你想做的事情去
                    //对于自动更新的方法
                    AutoUpdater mUpdater = new AutoUpdater(MainActivity.this);
                    mUpdater.CheckUpdate();
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "自动更新异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored here.
        if (100 == requestCode) {
            boolean hasPermissionDismiss = false;//有权限没有通过
            for (int i = 0; i < grantResults.length; i++) {
                // One denial is enough to show the dialog and skip the update. An empty
                // grantResults array counts as all granted, so the update check runs.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                }
            }
            //如果有权限没有被允许,再次弹框提醒
            if (hasPermissionDismiss) {
                permissionDialog();
            } else {
                AutoUpdater mUpdater = new AutoUpdater(MainActivity.this);
                mUpdater.CheckUpdate();
            }
        }
    }

    /**
     * 再次弹框提醒的应用
     */
    private void permissionDialog() {
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle("提示信息")
                    .setMessage("当前应用缺少必要权限，该功能暂时无法使用。如若需要，请单击【确定】按钮前往设置中心进行权限授权。")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                            // The package: URI points the settings screen at this app's own detail
                            // page, where the user can grant the permissions by hand.
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only closes the dialog; no update check runs after it.
                            cancelPermissionDialog();
                        }
                    })
                    .create();
        }
        alertDialog.show();
    }

    /**
     * 取消弹框
     */
    private void cancelPermissionDialog() {
        // Relies on alertDialog having been created by permissionDialog, which is the only path
        // that shows the buttons calling this.
        alertDialog.cancel();
    }
}
