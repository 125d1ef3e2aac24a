/*
 * Shows the app version and an about text, and reveals the device ID after five quick taps on the
 * app icon. onCreate calls initViews and then bindClickListeners, because the listeners are set on
 * views that initViews looks up. initViews fills the version label, falling back to "1.0.0", and
 * restyles the about text. The copy button puts the ID from DeviceInfo on the clipboard, and
 * onPause hides the ID panel again.
 */
package com.pelronix.ravo.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelronix.ravo.app.R;

import unnamed.AdPolicy;
import unnamed.DeviceInfo;

public class AboutActivity extends BaseActivity {
    public LinearLayout backButton;      // 返回按钮
    public TextView     versionText;     // 版本文本
    public ImageView    appIconView;     // 应用图标
    public TextView     copyButton;      // 复制按钮
    public TextView     deviceIdText;    // 设备 ID 文本

    /**
     * Container for the device ID; the tap sequence makes it visible and onPause hides it.
     */
    public ConstraintLayout deviceIdLayout;
    public TextView         aboutText;

    // 存储版本名称
    public String versionName;
    // 图标点击时间记录
    public long[] tapTimestamps = null;

    /**
     * Draws its text black with no underline; covering the whole about text, it overrides the look
     * of any links in it.
     */
    public class NoUnderlineSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint textPaint) {
            textPaint.setColor(AboutActivity.this.getResources().getColor(R.color.black));
            textPaint.setUnderlineText(false);
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onIconClick(View view) {
        checkTapSequence();
    }

    private void onCopyClick(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the same ID that the tap sequence shows, under the clip label "Label".
        ClipData clip = ClipData.newPlainText("Label", DeviceInfo.getDeviceId(this));
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
    }

    public final void bindClickListeners() {
        // 绑定返回按钮点击事件
        backButton.setOnClickListener(v -> onBackClick(v));
        // 绑定应用图标点击事件
        appIconView.setOnClickListener(v -> onIconClick(v));
        // 绑定复制按钮点击事件
        copyButton.setOnClickListener(v -> onCopyClick(v));
    }

    public final void initViews() {
        backButton = findViewById(R.id.ll_back);
        versionText = findViewById(R.id.tv_version_app);
        appIconView = findViewById(R.id.iv_icon_app);
        copyButton = findViewById(R.id.tv_copy);
        deviceIdText = findViewById(R.id.tv_id);
        deviceIdLayout = findViewById(R.id.cl_device_id);
        aboutText = findViewById(R.id.tv_about);
        try {
            versionName = AdPolicy.getVersionName(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "1.0.0";
        }

        // The version is prefixed with V, so the fallback shows "V1.0.0".
        versionText.setText("V" + this.versionName);

        NoUnderlineSpan noUnderlineSpan = new NoUnderlineSpan();
        // The span is applied only when the text is Spannable, as styled resource text can be, and
        // it covers the full length; plain text is left unchanged.
        if (aboutText.getText() instanceof Spannable) {
            Spannable s = (Spannable) aboutText.getText();
            s.setSpan(noUnderlineSpan, 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Keeps the last five tap times in a fixed array and shows the ID when the oldest is at most
     * 2000 ms old. Taps at 10000, 10400, 10800, 11200 and 11600 ms give 11600 - 10000 = 1600 and
     * show it.
     */
    public void checkTapSequence() {
        if (tapTimestamps == null) {
            // Slots start at 0, and uptime is far past 2000 ms, so fewer than five taps never pass
            // the check.
            tapTimestamps = new long[5];
        }

        // 将数组向左移动一位，执行“入队”操作
        System.arraycopy(tapTimestamps, 1, tapTimestamps, 0, tapTimestamps.length - 1);
        // 将当前时间记录到数组的最后一个位置
        tapTimestamps[tapTimestamps.length - 1] = SystemClock.uptimeMillis();

        // 检查是否在 2 秒内完成 5 次点击
        if (SystemClock.uptimeMillis() - tapTimestamps[0] <= 2000) {
            // 显示设备 ID
            tapTimestamps = null;
            // tapTimestamps was set to null just above, so the next tap starts a new count of
            // five.
            deviceIdText.setText(DeviceInfo.getDeviceId(this));
            deviceIdLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
        bindClickListeners();
    }

    @Override
    public void onPause() {
        // Hides the ID each time the screen leaves the foreground, so it needs the five taps again
        // after returning.
        deviceIdLayout.setVisibility(View.GONE);
        super.onPause();
    }

}
