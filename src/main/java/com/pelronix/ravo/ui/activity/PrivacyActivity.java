package com.pelronix.ravo.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.pelronix.ravo.App;
import com.pelronix.ravo.app.R;
import com.pelronix.ravo.dao.MessageEvent;
import com.pelronix.ravo.ui.fragment.SplashFragment;

import unnamed.EventReporter;
import unnamed.PeersInfoStore;
import org.greenrobot.eventbus.EventBus;

/**
 * Privacy consent screen. The back button is disabled, so the only exits are the close and accept
 * handlers.
 */
public class PrivacyActivity extends BaseActivity {
    public LinearLayout closeLayout;
    public Button acceptButton;

    private void onCloseClick(View view) {
        cleanUp();
    }

    private void onAcceptClick(View view) {
        PeersInfoStore.setShowPrivacy(false);
        SplashFragment.Companion.setAgreed(false);
        EventBus.getDefault().post(new MessageEvent(true, PrivacyActivity.class));
        EventReporter.Companion.getInstance().markPrivacyAgreed(this);
        finish();
    }

    public final void bindViews() {
        closeLayout = findViewById(R.id.ll_close);
        acceptButton = findViewById(R.id.btn_accept);
        closeLayout.setOnClickListener(view -> onCloseClick(view));
        acceptButton.setOnClickListener(view -> onAcceptClick(view));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // These flags are set before super.onCreate so they hold before the base class runs.
        // onDestroy resets isPrivacyVisible.
        App.isPrivacyVisible = true;
        SplashFragment.Companion.setAgreed(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        bindViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset here so the flag clears however the activity ends, whether by accept, close or the
        // system.
        App.isPrivacyVisible = false;
    }

    @Override
    public void onBackPressed() {
        // Prevent back button from closing the activity
    }
}
