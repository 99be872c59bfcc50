package com.dranotro.tachoguardlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of a tap on the ongoing notification: brings the running app to the front, as its
 * launcher icon would, and finishes.
 */
public class NotificationActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, ABActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
