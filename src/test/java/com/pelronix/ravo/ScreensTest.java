/*
 * Opens single screens with Robolectric and checks their views, the MMKV values they write, the
 * intents they start and the requests StubServer records. setUp resets static app state (VPN
 * state, ad cache, ad list and ads flag) and registers a Bus on EventBus's default instance to
 * catch MessageEvents; tearDown unregisters it and resets the Glide tag. later advances the main
 * looper's clock, which drives both the tap timing on the about screen and the once-a-second
 * connection clock on the report screen. Feedback tests answer the image picker by hand, through
 * registered content streams and receiveResult.
 */
package com.pelronix.ravo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import com.pelronix.ravo.app.R;
import com.pelronix.ravo.dao.MessageEvent;
import com.pelronix.ravo.service.BaseVPNService;
import com.pelronix.ravo.ui.activity.*;
import com.pelronix.ravo.ui.customview.ToogleButton;
import com.tencent.mmkv.MMKV;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import stubserver.StubServer;
import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** What the home screen would receive on the bus. */
    public static class Bus {
        /**
         * Holds every MessageEvent posted while this Bus is registered, in the order they arrived.
         */
        final List<MessageEvent> got = new ArrayList<>();
        @Subscribe public void on(MessageEvent e) { got.add(e); }
    }

    /**
     * Each test instance gets a fresh Bus, so got starts empty.
     */
    private final Bus bus = new Bus();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.setAndroidId("device-1");
        // Starts every test disconnected; the connected-locations test overrides this itself.
        App.vpnState = AdSwitch.ConnectionState.DISCONNECTED;
        App.adCache.clear();
        AdDefinitions.INSTANCE.setAdsInfoList(new ArrayList<>());
        AdSwitch.adsDisabled = false;
        // Registered last, once the statics are reset, and unregistered in tearDown so the default
        // bus never keeps a Bus from an earlier test.
        EventBus.getDefault().register(bus);
    }

    @After public void tearDown() throws Exception {
        EventBus.getDefault().unregister(bus);
        TestSupport.resetGlideTag();
    }

    /**
     * setup() runs create, start and resume; a null intent is allowed, as several tests pass one.
     */
    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Runs every main-looper task due within ms and moves the clock forward by that amount.
     */
    private static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void aboutShowsVersionAndRevealsDeviceIdAfterFiveQuickTaps() {
        later(60_000);   // a device has been up for a while
        ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity a = c.get();
        // The version label comes from the app's build values.
        assertEquals("V1.1.2", text(a, R.id.tv_version_app));
        View icon = a.findViewById(R.id.iv_icon_app), idRow = a.findViewById(R.id.cl_device_id);
        // Four 600 ms gaps spread five taps over 2.4 s, which is too slow.
        for (int i = 0; i < 5; i++) { icon.performClick(); later(600); }
        assertEquals("five taps over 2.4 s reveal nothing", View.GONE, idRow.getVisibility());
        // Five taps with 300 ms gaps span 1.2 s and reveal the device-id row.
        for (int i = 0; i < 5; i++) { icon.performClick(); later(300); }
        assertEquals(View.VISIBLE, idRow.getVisibility());
        assertEquals("device-1", text(a, R.id.tv_id));
        // Copy puts the shown device id on the system clipboard.
        a.findViewById(R.id.tv_copy).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("device-1", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Pausing the screen hides the id row again.
        c.pause();
        assertEquals(View.GONE, idRow.getVisibility());
    }

    @Test public void settingsSaveEachSwitchAndShowTheSavedOnesOnReopen() {
        // ids and keys are paired by index; index 1 is the push switch.
        int[] ids = {R.id.tb_allow_switch, R.id.tb_push_switch, R.id.tb_auto_connect_switch, R.id.tb_auto_retry_switch};
        String[] keys = {"allow_lan", "allow_push", "allow_auto_connect", "allow_auto_retry"};
        SettingsActivity a = open(SettingsActivity.class, null);
        MMKV kv = MMKV.mmkvWithID("vpn_settings");
        // Each first click turns its switch on and writes true at once, before any lifecycle
        // change.
        for (int i = 0; i < 4; i++) {
            a.findViewById(ids[i]).performClick();
            assertTrue(keys[i], kv.decodeBool(keys[i], false));
        }
        // A second click on push turns it off and stores false.
        a.findViewById(R.id.tb_push_switch).performClick();
        assertFalse(kv.decodeBool("allow_push", true));
        a.finish();
        SettingsActivity b = open(SettingsActivity.class, null);
        // The reopened screen reads the stored values: every switch is checked except index 1.
        for (int i = 0; i < 4; i++) assertEquals(keys[i], i != 1, ((ToogleButton) b.findViewById(ids[i])).isChecked());
    }

    @Test public void webLoadsThePageOfItsExtra() {
        // The page to load comes only from the intent_url extra.
        WebActivity a = open(WebActivity.class, new Intent().putExtra("intent_url", "http://127.0.0.1:18765/privacy.html"));
        ViewGroup box = a.findViewById(R.id.webview_content);
        // The WebView is added as the first child of the container at runtime.
        assertEquals("http://127.0.0.1:18765/privacy.html", shadowOf((WebView) box.getChildAt(0)).getLastLoadedUrl());
    }

    @Test public void feedbackWithoutTypeOrContentFailsAndSendsNothing() {
        FeedBackActivity a = open(FeedBackActivity.class, null);
        ((EditText) a.findViewById(R.id.et_feedback_content)).setText("It drops");
        // Content without a picked type is refused with the failure toast.
        a.findViewById(R.id.iv_submit).performClick();
        assertEquals(a.getString(R.string.string_feedback_toast_failed), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        a.findViewById(R.id.ll_select).performClick();
        // tv0 picks a type from the opened menu, so only the content is left to check.
        a.findViewById(R.id.tv0).performClick();
        ((EditText) a.findViewById(R.id.et_feedback_content)).setText("   ");
        // Content of spaces only is refused as well, so blank text counts as empty.
        a.findViewById(R.id.iv_submit).performClick();
        assertEquals(a.getString(R.string.string_feedback_toast_failed), ShadowToast.getTextOfLatestToast());
        // 500 ms gives any request time to arrive; none does, and the screen stays open.
        TestSupport.run(500);
        assertTrue(StubServer.received("feedback").isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test public void feedbackPostsTypeContentDeviceAndPickedImage() {
        FeedBackActivity a = open(FeedBackActivity.class, null);
        // The type menu opens on the select row.
        a.findViewById(R.id.ll_select).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_select_menu).getVisibility());
        // tv2 is the third entry, which fills the type field with string_feedback_type3.
        a.findViewById(R.id.tv2).performClick();
        assertEquals(a.getString(R.string.string_feedback_type3), text(a, R.id.et_feedback_type));
        ((EditText) a.findViewById(R.id.et_feedback_content)).setText("Slow at night");
        // The raw bytes decoded from the Base64 literal; the check at the end expects the same
        // bytes back.
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);
        Uri uri = Uri.parse("content://gallery/images/7");   // the picker's answer (no preview here: no image decoder)
        // Registered so the content resolver returns these bytes when the screen opens the picked
        // uri.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        // The image button starts an ACTION_PICK for a result; receiveResult hands the uri back as
        // if it had been picked.
        a.findViewById(R.id.iv_image).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A successful pick shows the cancel icon for the image.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_image_cancel).getVisibility());
        a.findViewById(R.id.iv_submit).performClick();
        // The screen finishes only after a successful post, so waiting on isFinishing waits for
        // the request.
        TestSupport.idleUntil("feedback sent", 8000, a::isFinishing);
        List<Map<String, Object>> got = StubServer.received("feedback");
        assertEquals(1, got.size());
        assertEquals(a.getString(R.string.string_feedback_type3), got.get(0).get("rubric"));
        assertEquals("Slow at night", got.get(0).get("userSubstance"));
        assertEquals("device-1", got.get(0).get("apparatusId"));
        // The image travels as NO_WRAP Base64 of the same bytes, under "picData".
        assertEquals(Base64.encodeToString(png, Base64.NO_WRAP), got.get(0).get("picData"));
        assertEquals(a.getString(R.string.string_feedback_toast_success), ShadowToast.getTextOfLatestToast());
    }

    @Test public void feedbackThatFailsToSendKeepsTheFormForAnotherTry() {
        FeedBackActivity a = open(FeedBackActivity.class, null);
        a.findViewById(R.id.ll_select).performClick();
        a.findViewById(R.id.tv0).performClick();
        ((EditText) a.findViewById(R.id.et_feedback_content)).setText("No connection");
        // With the server down, submit must fail without closing the form.
        StubServer.setDown(true);
        a.findViewById(R.id.iv_submit).performClick();
        // The loading overlay hides once the post has failed.
        TestSupport.idleUntil("the post's failure", 8000, () -> a.findViewById(R.id.fl_loading).getVisibility() == View.GONE);
        assertFalse(a.isFinishing());
        // A failed post shows neither the success toast nor the failure toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("No connection", text(a, R.id.et_feedback_content));
        StubServer.setDown(false);
        // The same form is sent again once the server is back, and this time it succeeds.
        a.findViewById(R.id.iv_submit).performClick();
        TestSupport.idleUntil("feedback sent", 8000, a::isFinishing);
        assertEquals(a.getString(R.string.string_feedback_toast_success), ShadowToast.getTextOfLatestToast());
    }

    @Test public void feedbackWithTheImageRemovedSendsNoImage() {
        FeedBackActivity a = open(FeedBackActivity.class, null);
        a.findViewById(R.id.ll_select).performClick();
        // tv5 picks the sixth type.
        a.findViewById(R.id.tv5).performClick();
        ((EditText) a.findViewById(R.id.et_feedback_content)).setText("Other");
        Uri uri = Uri.parse("content://gallery/images/8");
        // Three arbitrary bytes are enough here, since the image is removed before submit.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(new byte[] {1, 2, 3}));
        a.findViewById(R.id.iv_image).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The cancel icon drops the picked image and hides itself.
        a.findViewById(R.id.iv_image_cancel).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.iv_image_cancel).getVisibility());
        a.findViewById(R.id.iv_submit).performClick();
        TestSupport.idleUntil("feedback sent", 8000, a::isFinishing);
        // With no image, the request has no "picData" key at all, not even an empty one.
        assertFalse(StubServer.received("feedback").get(0).containsKey("picData"));
    }

    @Test public void locationsShowTheGeoAnswerAndMapAndRefreshAsksAgain() {
        LocalsActivity a = open(LocalsActivity.class, null);
        // Fields fill in only after the geo answer arrives, so the wait watches the city text.
        TestSupport.idleUntil("geo answer", 8000, () -> text(a, R.id.tv_city).length() > 0);
        assertEquals("127.0.0.1", text(a, R.id.tv_ip));
        // The flag tag is the country code in lower case.
        assertEquals("us", a.findViewById(R.id.iv_flag).getTag());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_flag).getVisibility());
        assertEquals("New York", text(a, R.id.tv_city));
        assertEquals("United States", text(a, R.id.tv_country));
        assertEquals("New York", text(a, R.id.tv_region));
        assertEquals("40.7128", text(a, R.id.tv_latitude));
        // Coordinates are shown as the answer's numbers, for example -74.006.
        assertEquals("-74.006", text(a, R.id.tv_longitude));
        WebView map = (WebView) ((ViewGroup) a.findViewById(R.id.ll_map)).getChildAt(0);
        // The map WebView's URL centres on latitude,longitude taken from the same answer.
        assertTrue(shadowOf(map).getLastLoadedUrl().contains("center=40.7128,-74.006"));
        a.findViewById(R.id.iv_refresh).performClick();
        // Refresh sends a second geoip request.
        TestSupport.idleUntil("second geo lookup", 8000, () -> StubServer.received("geoip").size() == 2);
    }

    @Test public void locationsWhileConnectedShowTheNodeAndAskForItsAddress() {
        // While connected, the screen shows the node's address and flag from connection_data.
        App.vpnState = AdSwitch.ConnectionState.CONNECTED;
        MMKV kv = MMKV.mmkvWithID("connection_data");
        kv.encode("serverIp", "127.0.0.2");
        kv.encode("nodeIcon", "DE");
        LocalsActivity a = open(LocalsActivity.class, null);
        // The address and flag appear right after opening, before any geo answer arrives.
        assertEquals("127.0.0.2", text(a, R.id.tv_ip));
        assertEquals("de", a.findViewById(R.id.iv_flag).getTag());
        // The city still comes from the geo answer for the node's address.
        TestSupport.idleUntil("geo answer", 8000, () -> text(a, R.id.tv_city).length() > 0);
        assertEquals("Frankfurt", text(a, R.id.tv_city));
        // The server is taken down so the refresh below fails.
        StubServer.setDown(true);
        a.findViewById(R.id.iv_refresh).performClick();
        TestSupport.run(800);
        assertEquals("a failed lookup keeps what is shown", "Frankfurt", text(a, R.id.tv_city));
    }

    @Test public void errorScreenCancelTextsRetryAndChangeNode() {
        ErrorActivity plain = open(ErrorActivity.class, null);
        // Without the extra, the screen shows the plain error title.
        assertEquals(plain.getString(R.string.string_error_title), text(plain, R.id.tv_title));
        // extra_show_type set to true switches to the cancel title and cancel text.
        ErrorActivity a = open(ErrorActivity.class, new Intent().putExtra("extra_show_type", true));
        assertEquals(a.getString(R.string.string_dialog_cancel_title), text(a, R.id.tv_title));
        assertEquals(a.getString(R.string.string_error_cancel), text(a, R.id.tv_top));
        // Retry finishes the screen and posts one MessageEvent, which returns true for
        // ChooseActivity.
        a.findViewById(R.id.tv_retry_connect).performClick();
        assertTrue(a.isFinishing());
        assertEquals(1, bus.got.size());
        assertTrue(bus.got.get(0).getBooleanMessage(ChooseActivity.class));
        // Change node starts ChooseActivity and finishes the plain error screen.
        plain.findViewById(R.id.tv_change_node).performClick();
        assertEquals(ChooseActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
        assertTrue(plain.isFinishing());
    }

    @Test public void reportShowsNodeAndFollowsTheConnectionClock() {
        MMKV kv = MMKV.mmkvWithID("connection_data");
        // The report shows this name trimmed and the icon code in lower case.
        kv.encode("nodeName", " Germany ");
        kv.encode("nodeIcon", "DE");
        // 10000 received bytes is the baseline before the service starts counting.
        ShadowTrafficStats.setTotalRxBytes(10_000);
        // The service must be created before the broadcast is sent, or nothing would receive it.
        BaseVPNService vpn = Robolectric.buildService(BaseVPNService.class).create().get();
        // The broadcast starts the service's connection clock.
        app.sendBroadcast(new Intent(BaseVPNService.UPDATE_CONNECT_INFO_BROADCAST).setPackage(app.getPackageName()));
        later(2_000);   // ticks at 0, 1 and 2 s
        ConnectReportsActivity a = open(ConnectReportsActivity.class, null);
        assertEquals("Germany", text(a, R.id.tv_connect_service));
        assertEquals("de", a.findViewById(R.id.iv_flag).getTag());
        // Three ticks by now, so the duration reads 3 s.
        assertEquals("00h 00m 03s", text(a, R.id.tv_connect_duration));
        // Adds 1536 × 1024 = 1572864 bytes above the baseline.
        ShadowTrafficStats.setTotalRxBytes(10_000 + 1536 * 1024);
        later(1_000);
        assertEquals("00h 00m 04s", text(a, R.id.tv_connect_duration));
        // 1572864 bytes / 1024 / 1024 = 1.5, shown as "1.5 MB"; one more tick gives 4 s.
        assertEquals("1.5 MB", text(a, R.id.tv_connect_download));
        // Ends the service created above so its clock stops after the test.
        vpn.onDestroy();
    }

    @Test public void reportRatingAboveFourOpensTheRatingPrompt() {
        ConnectReportsActivity a = open(ConnectReportsActivity.class, null);
        // The rating card shows until a rating has been given.
        assertEquals(View.VISIBLE, a.findViewById(R.id.cl_rate).getVisibility());
        RatingBar bar = a.findViewById(R.id.rating_bars);
        // A rating of four or less starts nothing.
        bar.setRating(4f);
        assertNull("four stars open nothing", shadowOf(a).getNextStartedActivity());
        // Five stars starts an ACTION_VIEW whose data names this package.
        bar.setRating(5f);
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString(), rate.getDataString().contains("id=" + a.getPackageName()));
        // The rating is remembered, so a new report screen hides the card.
        ConnectReportsActivity again = open(ConnectReportsActivity.class, null);
        assertEquals("rated once, the card stays hidden", View.GONE, again.findViewById(R.id.cl_rate).getVisibility());
    }
}
