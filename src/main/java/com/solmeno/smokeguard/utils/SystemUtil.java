/*
 * Colours the status bar of the given activity with R.color.statusBar on Android 5.0 and later,
 * and does nothing on older versions.
 */
package com.solmeno.smokeguard.utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

import com.solmeno.smokeguard.R;

public class SystemUtil {
    //设置状态栏颜色（API 21+）
    public static void setStatusBarColor(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor only takes effect while the window draws the system bar
            // backgrounds, so this flag must be added first.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.statusBar));
        }
    }
}
