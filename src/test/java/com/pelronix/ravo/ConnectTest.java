/*
 * Follows a connection on the home screen under Robolectric against the stub server: a tap on the
 * connect button, the profile request, the OpenVPN or IKEv2 engine run through TestSupport.Host,
 * the session clock, the auto-disconnect, and the reports, error and chooser screens that can
 * follow. Each test first calls home(), which waits until the server's settings are stored. It
 * then drives taps and the main looper's virtual clock. Finally it checks the views, App.vpnState,
 * the activities started and the events the stub server recorded. App's connection state is
 * static, so setUp resets it; tearDown destroys a live activity and calls OpenVPNService.Z5 and
 * the Glide reset.
 */
package com.pelronix.ravo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import com.pelronix.ravo.app.R;
import com.pelronix.ravo.service.BaseVPNService;
import com.pelronix.ravo.ui.activity.ChooseActivity;
import com.pelronix.ravo.ui.activity.ConnectReportsActivity;
import com.pelronix.ravo.ui.activity.ErrorActivity;
import com.pelronix.ravo.ui.activity.MainActivity;
import com.tencent.mmkv.MMKV;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;
import stubserver.StubServer;
import unnamed.AdSwitch;
import unnamed.AdSwitch.ConnectionState;
import unnamed.PeersInfoStore;

/** The connection, from the home screen's button through the profile fetch, the engines and the session clock. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in home(), as are ctl and a, so all three are null until a test calls it. The fields
     * charon, vpnState and openVpn read below belong to it.
     */
    private TestSupport.Host host;
    private ActivityController<MainActivity> ctl;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.setAndroidId("device-1");
        // The state is static and survives between tests, so each test starts disconnected in AUTO
        // mode. Without this, an IKEv2 test would leave vpnMode at IKEV2.
        App.vpnState = ConnectionState.DISCONNECTED;
        App.vpnMode = AdSwitch.ServerType.AUTO;
    }

    @After
    public void tearDown() throws Exception {
        // Skipped when a test has already destroyed the activity itself, as
        // backKeyWhileConnectingStopsTheAttempt does, so the controller is not driven through the
        // lifecycle a second time.
        if (ctl != null && !a.isDestroyed()) ctl.pause().stop().destroy();
        OpenVPNService.Z5();
        TestSupport.resetGlideTag();
    }

    /** Start to home, with the server's settings stored (they decide the block lists and the auto-disconnect). */
    private void home() {
        // Set before the activity is built, so it already applies on the first start.
        PeersInfoStore.setShowPrivacy(false);
        host = new TestSupport.Host();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        // A stored auto_disconnect_time above zero shows the settings answer has arrived.
        // disconnectsByItselfAfterTheServersMinutes depends on that stored value.
        host.idleUntil("home", 15000, () -> a.findViewById(R.id.iv_main_connect) != null
                && MMKV.mmkvWithID("vpn_settings").decodeInt("auto_disconnect_time", 0) > 0);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void tap() {
        a.findViewById(R.id.iv_main_connect).performClick();
    }

    private void connected() {
        // The state alone is not enough: the clock view must also be visible, because later checks
        // read its text.
        host.idleUntil("connected", 8000, () -> App.vpnState == ConnectionState.CONNECTED
                && a.findViewById(R.id.tv_connect_time).getVisibility() == View.VISIBLE);
    }

    /** The saved node, as the chooser stores it; home reads it on its next resume. */
    private void useNode(String id, String name) {
        MMKV data = MMKV.mmkvWithID("connection_data");
        data.encode("id", id);
        data.encode("nodeName", name);
        // A pause and resume makes home read the store again. Passing null for both values is how
        // noSavedNodeOpensChooser leaves no usable node.
        ctl.pause().resume();
    }

    private boolean shows(View v, String s) {
        // Checks depth first for a TextView with exactly this text. A hidden parent hides its
        // whole subtree, so text in a dismissed or hidden view does not count.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }

    private boolean shows(int string) {
        return shows(a.getWindow().getDecorView(), a.getString(string));
    }

    /** The activities started since the last call: the first of class cls, or null. */
    private Intent started(Class<?> cls) {
        Intent i, found = null;
        // Drains the whole queue, not just up to the first match, so the next call sees only
        // activities started after this one.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (found == null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found = i;
        }
        return found;
    }

    private boolean event(String name, Integer status) {
        // A null status matches any status. Otherwise both sides are compared as strings, so 4
        // matches whether connectStatus was recorded as 4 or as "4".
        return StubServer.received("events").stream().anyMatch(e -> name.equals(e.get("affairName"))
                && (status == null || String.valueOf(status).equals(String.valueOf(e.get("connectStatus")))));
    }

    private void assertDisconnected() {
        assertEquals(ConnectionState.DISCONNECTED, App.vpnState);
        assertEquals(a.getString(R.string.string_main_connect_start), text(R.id.tv_message));
        assertEquals(View.GONE, a.findViewById(R.id.tv_connect_time).getVisibility());
    }

    @Test
    public void connectsOverOpenVpn() {
        home();
        // engine keeps the last diffIn and diffOut the listener got, which the download and upload
        // views must show formatted. The same listener is later handed to VpnStatus.B.
        long[] engine = new long[2];
        VpnStatus.ByteCountListener counts = (in, out, diffIn, diffOut) -> { engine[0] = diffIn; engine[1] = diffOut; };
        VpnStatus.a(counts);
        tap();
        connected();
        // With no node picked, the profile request names us1, and its address is saved as
        // serverIp.
        assertEquals("us1", StubServer.received("profile").get(0).get("hybridId"));
        assertEquals("127.0.0.1", MMKV.mmkvWithID("connection_data").decodeString("serverIp", null));
        assertEquals(a.getString(R.string.string_main_connected), text(R.id.tv_message));
        // The clock reads 00:00:01 one second after connecting, and 00:00:03 after two more
        // virtual seconds.
        host.idleUntil("first tick", 3000, () -> text(R.id.tv_connect_time).equals("00:00:01"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:00:03", text(R.id.tv_connect_time));
        // A second start (a reconnect's) starts the clock again from zero: ticks at 0, 1, 2 and 3 s.
        app.sendBroadcast(new Intent(BaseVPNService.UPDATE_CONNECT_INFO_BROADCAST).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Four ticks in three seconds give 00:00:04. Had the clock carried on instead of
        // restarting, it would read 00:00:06.
        assertEquals("00:00:04", text(R.id.tv_connect_time));
        assertTrue(engine[0] > 0);
        assertEquals(unnamed.AdPolicy.formatSpeed(engine[0]) + "/s", text(R.id.tv_download));
        assertEquals(unnamed.AdPolicy.formatSpeed(engine[1]) + "/s", text(R.id.tv_upload));
        VpnStatus.B(counts);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 10002 carries the node name as its title.
        assertEquals("United States", shadowOf(nm).getNotification(10002).extras.getString("android.title"));
        // The reports screen started on connect is built from its own intent, and then the test
        // waits for a connect event with status 1.
        Robolectric.buildActivity(ConnectReportsActivity.class, started(ConnectReportsActivity.class)).setup();
        host.idleUntil("connect event", 5000, () -> event("connect_status", 1));
    }

    @Test
    public void connectsOverIkev2() {
        home();
        // Choosing sg1 makes the connection switch from AUTO to IKEV2 mode, as checked after
        // connecting.
        useNode("sg1", "Singapore");
        tap();
        connected();
        assertEquals(AdSwitch.ServerType.IKEV2, App.vpnMode);
        assertNotNull(host.charon);
        assertEquals(VpnStateService.State.CONNECTED, host.vpnState.y());
        assertEquals(a.getString(R.string.string_main_connected), text(R.id.tv_message));
        host.idleUntil("clock", 3000, () -> text(R.id.tv_connect_time).equals("00:00:02"));
        // A tap while connected ends the session. After the engine state reaches DISABLED, 300 ms
        // more let home follow it.
        tap();
        host.idleUntil("engine ended", 5000, () -> host.vpnState.y() == VpnStateService.State.DISABLED);
        TestSupport.run(300);
        assertDisconnected();
        host.idleUntil("disconnect event", 5000, () -> event("connect_status", 4));
        // Half a second more must add no second event, so exactly one event with status 4 is sent.
        TestSupport.run(500);
        assertEquals(1, StubServer.received("events").stream().filter(e -> "4".equals(String.valueOf(e.get("connectStatus")))).count());
    }

    @Test
    public void ikev2ProfileWithoutPasswordShowsBusyToast() {
        home();
        useNode("sg1", "Singapore");
        // The clientBase has a userName but no password. The busy toast shows, home returns to
        // disconnected, and host.charon stays null.
        StubServer.override("profile", "{\"ship\":\"200\",\"means\":{\"protocol\":3,\"hardwareId\":\"vm-sg1\","
                + "\"clientBase\":\"{\\\"ip\\\":\\\"127.0.0.4\\\",\\\"userName\\\":\\\"u\\\"}\"}}");
        tap();
        host.idleUntil("busy toast", 8000, () -> shows(R.string.string_main_server_busy_toast));
        host.idleUntil("disconnected", 2000, () -> text(R.id.tv_message).equals(a.getString(R.string.string_main_connect_start)));
        assertDisconnected();
        assertNull(host.charon);
    }

    @Test
    public void tapWhileConnectedDisconnects() {
        home();
        tap();
        connected();
        // Three seconds pass connected before the tap and one second after the disconnect. The new
        // session's clock then reads 00:00:01, not a time carried over from the first session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap();
        host.idleUntil("disconnected", 5000, () -> text(R.id.tv_message).equals(a.getString(R.string.string_main_connect_start)));
        assertDisconnected();
        // The OpenVPN service has stopped itself rather than being left running.
        assertTrue(shadowOf(host.openVpn).isStoppedBySelf());
        host.idleUntil("disconnect event", 5000, () -> event("connect_status", 4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap();
        connected();
        assertEquals("00:00:01", text(R.id.tv_connect_time));
    }

    @Test
    public void disconnectsByItselfAfterTheServersMinutes() {
        home();
        // 30 is the stored limit in minutes. At 29 minutes the session is still connected and the
        // clock reads 00:29:xx; two more minutes pass the limit.
        assertEquals(30, MMKV.mmkvWithID("vpn_settings").decodeInt("auto_disconnect_time", 0));
        tap();
        connected();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertEquals(ConnectionState.CONNECTED, App.vpnState);
        assertTrue(text(R.id.tv_connect_time).startsWith("00:29:"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertDisconnected();
        assertTrue(shadowOf(host.openVpn).isStoppedBySelf());
    }

    @Test
    public void noSavedNodeOpensChooser() {
        home();
        // With no usable node stored, the tap opens the chooser and nothing connects.
        useNode(null, null);
        tap();
        assertNotNull(started(ChooseActivity.class));
        assertEquals(ConnectionState.DISCONNECTED, App.vpnState);
    }

    /**
     * Connects with the engine left silent: the host never runs the service the app starts. The Choreographer is
     * paused first: else the connecting animation's frames move the clock a frame each, up to a second in one idle,
     * and the engine start is seen that much after the profile answer that started the 60 s time-out.
     */
    private void tapWithSilentEngine() {
        ShadowChoreographer.setPaused(true);
        tap();
        // Peeking leaves the start in the queue: the service counts as started but is never run,
        // so no engine ever reports in.
        TestSupport.idleUntil("engine start", 8000, () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(ConnectionState.CONNECTING, App.vpnState);
    }

    @Test
    public void noConnectedWithin60sShowsErrorScreen() {
        home();
        tapWithSilentEngine();
        // After 59 s there is still no error screen. Two more seconds cross the 60 s time-out,
        // which opens the error screen and sends status 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(started(ErrorActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(started(ErrorActivity.class));
        TestSupport.idleUntil("time-out event", 5000, () -> event("connect_status", 3));
    }

    @Test
    public void secondTapWhileConnectingCancelsAfter30s() {
        home();
        tapWithSilentEngine();
        // A second tap 1.1 s in opens no error screen. A tap 30 s later cancels: the error screen
        // opens with extra_show_type true and the cancel title and text, and status 2 is sent.
        TestSupport.run(1100);
        tap();
        TestSupport.run(100);
        assertNull(started(ErrorActivity.class));
        TestSupport.run(30000);
        tap();
        Intent error = started(ErrorActivity.class);
        assertTrue(error.getBooleanExtra("extra_show_type", false));
        ErrorActivity e = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        assertEquals(a.getString(R.string.string_dialog_cancel_title), ((TextView) e.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(a.getString(R.string.string_error_cancel), ((TextView) e.findViewById(R.id.tv_top)).getText().toString());
        TestSupport.idleUntil("cancel event", 5000, () -> event("connect_status", 2));
    }

    /**
     * Used by the two tests below, where the us node is refused for any device except the one
     * named in equipmentPermitMeter. autoUnlinkMinute makes the stored limit non-zero, which
     * home() waits on.
     */
    private static final String BLOCKING = "{\"condition\":200,\"data\":{\"incapacitateCountries\":\"kp,us\","
            + "\"equipmentPermitMeter\":\"whitelisted-device-1\",\"autoUnlinkMinute\":30}}";

    @Test
    public void blockedCountryShowsBlockDialog() {
        StubServer.override("appsconfig", BLOCKING);
        // device-7 is not the listed device, so the dialog shows and no profile request is ever
        // made.
        TestSupport.setAndroidId("device-7");
        home();
        tap();
        TestSupport.run(300);
        assertTrue(shows(R.string.string_dialog_block_title));
        assertEquals(ConnectionState.DISCONNECTED, App.vpnState);
        assertTrue(StubServer.received("profile").isEmpty());
    }

    @Test
    public void whitelistedDeviceConnectsInBlockedCountry() {
        StubServer.override("appsconfig", BLOCKING);
        // The device id matches the listed one, so the same country connects.
        TestSupport.setAndroidId("whitelisted-device-1");
        home();
        tap();
        connected();
        assertFalse(shows(R.string.string_dialog_block_title));
    }

    @Test
    public void allowLanReachesOpenVpnProfile() {
        // Stored before home(), so the setting is already present when the OpenVPN profile is
        // built.
        MMKV.mmkvWithID("vpn_settings").encode("allow_lan", true);
        home();
        tap();
        connected();
        assertTrue(ProfileManager.getInstance(app).getProfileByName("OPEVPN").g0);
    }

    @Test
    public void autoConnectConnectsOnStart() {
        // With auto connect stored, home connects on its own and no tap is needed.
        MMKV.mmkvWithID("vpn_settings").encode("allow_auto_connect", true);
        home();
        connected();
        assertEquals(a.getString(R.string.string_main_connected), text(R.id.tv_message));
    }

    @Test
    public void backKeyWhileConnectingStopsTheAttempt() {
        home();
        tap();
        assertEquals(ConnectionState.CONNECTING, App.vpnState);
        // Back while connecting finishes home.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestSupport.run(50);
        assertTrue(a.isFinishing());
        ctl.pause().stop().destroy();
        TestSupport.run(3000);
        // host.runStarted is called only after the activity is destroyed and 3 s have passed. Even
        // then, the state stays DISCONNECTED and no status 1 event is sent.
        host.runStarted();
        TestSupport.run(1000);
        assertEquals(ConnectionState.DISCONNECTED, App.vpnState);
        assertFalse(event("connect_status", 1));
    }

    @Test
    public void pickingAnotherNodeWhileConnectedAsksToStop() {
        home();
        tap();
        connected();
        a.findViewById(R.id.rl_main_choice).performClick();
        ChooseActivity choose = Robolectric.buildActivity(ChooseActivity.class, started(ChooseActivity.class)).setup().get();
        host.idleUntil("nodes", 10000, () -> !choose.serverList.isEmpty());
        // The index is found by id, because the list order comes from the server.
        int de = 0;
        while (!"de1".equals(choose.serverList.get(de).getId())) de++;
        ExpandableListView list = choose.findViewById(R.id.el_peers);
        list.performItemClick(null, de, de);
        host.idleUntil("stop dialog", 3000, () -> shows(R.string.string_dialog_stop_title));
        // While connected, picking a node only asks first: the state and the city stay on the old
        // node until OK is pressed.
        assertEquals(ConnectionState.CONNECTED, App.vpnState);
        assertEquals("United States", text(R.id.tv_city));
        // Clearing the records makes entry 0 of profile the request for the new node.
        StubServer.clear();
        a.getWindow().getDecorView().findViewById(R.id.tv_ok).performClick();
        assertTrue("the running tunnel is stopped first", shadowOf(host.openVpn).isStoppedBySelf());
        connected();
        assertEquals("de1", StubServer.received("profile").get(0).get("hybridId"));
        assertEquals("Germany", text(R.id.tv_city));
        assertFalse(shows(R.string.string_dialog_stop_title));
    }

    @Test
    public void errorScreenRetryReconnects() {
        home();
        // A BUSY answer makes the profile request fail, which leaves home disconnected. 200 ms
        // later an error screen has been started.
        StubServer.override("profile", "{\"ship\":\"" + StubServer.BUSY + "\"}");
        tap();
        host.idleUntil("error screen", 8000, () -> App.vpnState == ConnectionState.DISCONNECTED);
        TestSupport.run(200);
        Intent error = started(ErrorActivity.class);
        assertNotNull(error);
        ErrorActivity e = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        // A null override restores the normal answer, so the second profile request that retry
        // sends succeeds, and retry finishes the error screen.
        StubServer.override("profile", null);
        e.findViewById(R.id.tv_retry_connect).performClick();
        assertTrue(e.isFinishing());
        connected();
        assertEquals(2, StubServer.received("profile").size());
    }

    @Test
    public void vpnConsentIsAskedFirst() {
        home();
        // A non-null prepare result means consent is still needed, so home starts that intent for
        // a result instead of connecting.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        tap();
        host.idleUntil("consent", 8000, () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        TestSupport.run(100);
        assertDisconnected();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap();
        host.idleUntil("consent again", 8000, () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // Setting the result to null before OK means consent now counts as given, so the
        // connection goes ahead and a vpn_agree event is sent.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        connected();
        host.idleUntil("consent event", 5000, () -> event("vpn_agree", null));
    }

    @Test
    public void withoutNetworkShowsErrorScreen() {
        home();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the tap opens the error screen at once and no profile request is
        // sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap();
        assertNotNull(started(ErrorActivity.class));
        TestSupport.run(500);
        assertEquals(ConnectionState.DISCONNECTED, App.vpnState);
        assertTrue(StubServer.received("profile").isEmpty());
    }
}
