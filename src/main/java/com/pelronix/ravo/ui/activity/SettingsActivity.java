/*
 * Shows four on/off switches and keeps each one in step with a boolean in the MMKV store named
 * vpn_settings. onCreate inflates the layout and bindViews looks up the views. setupSwitches then
 * reads the stored values (false when absent), attaches a listener to each switch that writes
 * every change under its key, and calls restoreState on each switch whose stored value is true.
 */
package com.pelronix.ravo.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.pelronix.ravo.app.R;
import com.pelronix.ravo.ui.customview.ToogleButton;
import com.tencent.mmkv.MMKV;

public class SettingsActivity extends BaseActivity {
    public LinearLayout backLayout;
    /**
     * Each switch pairs with one key: allowSwitch with allow_lan, pushSwitch with allow_push,
     * autoRetrySwitch with allow_auto_retry, and autoConnectSwitch with allow_auto_connect.
     */
    public ToogleButton allowSwitch;
    public ToogleButton pushSwitch;
    public ToogleButton autoRetrySwitch;
    public ToogleButton autoConnectSwitch;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        bindViews();
        setupSwitches();
    }

    public final void setupSwitches() {
        backLayout.setOnClickListener(view -> onBackClick(view));
        // This one store instance is read here and captured by all four listeners, so writes go to
        // the same store the values came from.
        MMKV settingsStore = MMKV.mmkvWithID("vpn_settings");
        // All four values are read before any listener is attached, so these locals hold the
        // stored state as it was on entry.
        boolean lanAllowed = settingsStore.decodeBool("allow_lan", false);
        boolean pushEnabled = settingsStore.decodeBool("allow_push", false);
        boolean autoConnectEnabled = settingsStore.decodeBool("allow_auto_connect", false);
        boolean autoRetryEnabled = settingsStore.decodeBool("allow_auto_retry", false);

        allowSwitch.setOnCheckListener(new ToogleButton.OnCheckListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                settingsStore.encode("allow_lan", checked);
            }
        });

        pushSwitch.setOnCheckListener(new ToogleButton.OnCheckListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                settingsStore.encode("allow_push", checked);
            }
        });

        autoConnectSwitch.setOnCheckListener(new ToogleButton.OnCheckListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                settingsStore.encode("allow_auto_connect", checked);
            }
        });

        autoRetrySwitch.setOnCheckListener(new ToogleButton.OnCheckListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                settingsStore.encode("allow_auto_retry", checked);
            }
        });

        // restoreState is called only for true values; a false or absent value leaves the switch
        // as the layout built it.
        if (lanAllowed) {
            allowSwitch.restoreState();
        }
        if (autoRetryEnabled) {
            autoRetrySwitch.restoreState();
        }
        if (autoConnectEnabled) {
            autoConnectSwitch.restoreState();
        }
        if (pushEnabled) {
            pushSwitch.restoreState();
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    public final void bindViews() {
        backLayout = findViewById(R.id.ll_settings_back);
        allowSwitch = findViewById(R.id.tb_allow_switch);
        pushSwitch = findViewById(R.id.tb_push_switch);
        autoConnectSwitch = findViewById(R.id.tb_auto_connect_switch);
        autoRetrySwitch = findViewById(R.id.tb_auto_retry_switch);
    }
}
