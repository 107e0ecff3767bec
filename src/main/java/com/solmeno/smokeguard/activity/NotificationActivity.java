/*
 * Shows the text passed in the "notify_content" intent extra and logs it, then cancels the
 * notification with id 1, so opening this screen also clears that notification from the status
 * bar.
 */
package com.solmeno.smokeguard.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.solmeno.smokeguard.R;

public class NotificationActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_layout);
        TextView textView=findViewById(R.id.tv_text);
        Intent intent=getIntent();
        String content=intent.getStringExtra("notify_content");
        Log.i("notify_content",content);
        textView.setText(content);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1);
    }
}
