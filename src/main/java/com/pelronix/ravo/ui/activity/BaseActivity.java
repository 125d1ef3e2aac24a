/*
 * Base activity that registers each instance with the shared ActivityHelper on creation and
 * removes it on destroy, so cleanUp can finish every tracked activity at once. On creation it also
 * sets the status bar colour and style; both branches of the "dark_mode" setting apply the same
 * colour and style 3.
 */
package com.pelronix.ravo.ui.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pelronix.ravo.app.R;
import com.tencent.mmkv.MMKV;

import unnamed.ActivityHelper;
import unnamed.StatusBarUtils;

public class BaseActivity extends AppCompatActivity {

    /**
     * Shared helper instance, so every subclass registers with the same tracker.
     */
    public ActivityHelper lifecycleHelper = ActivityHelper.getInstance();

    public void cleanUp() {
        lifecycleHelper.finishAll();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleHelper.addActivity(this);

        MMKV kv = MMKV.mmkvWithID("vpn_settings");
        // Defaults to 1 when the setting has never been stored.
        int mode = kv.decodeInt("dark_mode", 1);
        try {
            if (mode == 2) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorTopBar));
                StatusBarUtils.setStatusBarStyle(BaseActivity.this, 3);
            } else {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorTopBar));
                StatusBarUtils.setStatusBarStyle(this, 3);
            }
        } catch (Exception e) {
            // A failure in the styling calls is printed and the activity still opens.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleHelper.removeActivity(this);

    }
}
