/*
 * Exercises the app's data layer under Robolectric, with StubServer answering every request. Each
 * test starts the server, pins the Android id and clears AppDataManager's singleton, the static
 * token and the VPN mode, so no state leaks between tests. The tests then call AppDataManager,
 * ConnectViewModel, ServerListViewModel or EventReporter. Most results arrive asynchronously, so
 * TestSupport.idleUntil polls until they show up in MMKV stores, in callbacks or in StubServer's
 * record of received requests. StubServer.received(name) returns request bodies as maps for
 * field-by-field checks, and setDown and override make the server fail or answer with fixed text.
 */
package com.pelronix.ravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import com.pelronix.ravo.dao.LocalInfo;
import com.tencent.mmkv.MMKV;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;
import unnamed.AdSwitch;
import unnamed.AppDataManager;
import unnamed.CacheStore;
import unnamed.ConnectListener;
import unnamed.ConnectViewModel;
import unnamed.EventReporter;
import unnamed.LocalInfoListener;
import unnamed.ServerConfigLoader;
import unnamed.ServerConfigLoader.FileStatusCallback.Status;
import unnamed.ServerListViewModel;
import unnamed.TokenCallback;
import unnamed.ViewModelFactoryProvider;

/** Settings, token, profile, once-only events and geo-IP, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Robolectric's application object, which AppDataManager.getInstance and EventReporter receive
     * as their context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The server must be running before anything below sends a request; each test counts
        // requests from this point.
        TestSupport.startServer();
        // The id set here is what later checks expect as equipId and apparatusId, and what must
        // not appear in the token body.
        TestSupport.setAndroidId("device-1");
        resetSingleton(AppDataManager.class);   // it keeps the first test's App
        // Cleared so that a token loaded by an earlier test cannot satisfy the null check in
        // tokenRequestFailingReportsError.
        AdSwitch.tokenInfo = null;
        // AUTO is the baseline that the failing profile fetches must leave untouched.
        App.vpnMode = AdSwitch.ServerType.AUTO;
    }

    /**
     * Uses reflection to set the static field named "instance" to null, so the next getInstance
     * builds a fresh object; it throws NoSuchFieldException if the class has no such field.
     */
    static void resetSingleton(Class<?> c) throws Exception {
        Field f = c.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Counts every recorded event post whose "affairName" equals name, across all requests
     * received since the server was started in setUp.
     */
    static long events(String name) {
        return StubServer.received("events").stream().filter(e -> name.equals(e.get("affairName"))).count();
    }

    /**
     * The MMKV store with id "vpn_settings", where the apps config is written and where the
     * settings screen keeps its switches.
     */
    private static MMKV settings() {
        return MMKV.mmkvWithID("vpn_settings");
    }

    @Test
    public void settingsRefreshStoresAppsConfigAndReplaysSavedCopyWhenServerIsDown() {
        MMKV s = settings();
        // refreshConfig returns at once; the wait below passes only when auto_disconnect_time
        // reaches 30, and fails after 5000 ms.
        AppDataManager.Companion.getInstance(app).refreshConfig();
        TestSupport.idleUntil("apps config", 5000, () -> s.decodeInt("auto_disconnect_time", 0) == 30);
        assertEquals("kp,cu", s.decodeString("block_country", null));
        assertEquals("whitelisted-device-1", s.decodeString("block_white", null));
        assertEquals(10, s.decodeInt("ad_click_limit", -1));
        assertEquals(30, s.decodeInt("ad_impress_limit", -1));
        // The first appsconfig request must carry the app key in its "mobilephoneNum" field.
        assertEquals("ravo-local-app", StubServer.received("appsconfig").get(0).get("mobilephoneNum"));

        // Both values are wiped first, so the second wait can only pass if the saved copy is
        // written back.
        s.encode("auto_disconnect_time", 0);
        s.encode("block_country", "");
        // With the server failing, the only source for the value 30 is the copy kept from the
        // first refresh.
        StubServer.setDown(true);
        AppDataManager.Companion.getInstance(app).refreshConfig();
        TestSupport.idleUntil("saved apps config", 5000, () -> s.decodeInt("auto_disconnect_time", 0) == 30);
        assertEquals("kp,cu", s.decodeString("block_country", null));
    }

    @Test
    public void tokenIsFetchedOnceThenServedFromTheCache() {
        AppDataManager data = AppDataManager.Companion.getInstance(app);
        List<String> results = new ArrayList<>();
        TokenCallback cb = new TokenCallback() {
            @Override public void onSuccess() { results.add("ok"); }
            @Override public void onError() { results.add("error"); }
        };
        // The first load is asynchronous; it ends when the callback has run once, either way.
        data.loadToken(cb);
        TestSupport.idleUntil("token", 5000, () -> results.size() == 1);
        String token = AdSwitch.tokenInfo.getToken();
        // The expiry is compared with currentTimeMillis, so it must be an absolute time in
        // milliseconds that lies in the future.
        assertTrue(AdSwitch.tokenInfo.getExpireTime() > System.currentTimeMillis());
        // the body is the encrypted device token, not the plain one
        String body = (String) StubServer.received("token").get(0).get("body");
        assertTrue(body.length() > 0 && !body.contains("device-1"));

        // With the static token cleared, a second load has to refill it; "ok" is already in the
        // list without any wait, so this path calls back synchronously.
        AdSwitch.tokenInfo = null;
        data.loadToken(cb);
        assertEquals(List.of("ok", "ok"), results);
        assertEquals(token, AdSwitch.tokenInfo.getToken());
        // The server still saw only one token request, which proves the second token came from the
        // cache.
        assertEquals(1, StubServer.received("token").size());
    }

    @Test
    public void tokenRequestFailingReportsError() {
        // A failing server must produce onError exactly once and leave tokenInfo null.
        StubServer.setDown(true);
        List<String> results = new ArrayList<>();
        AppDataManager.Companion.getInstance(app).loadToken(new TokenCallback() {
            @Override public void onSuccess() { results.add("ok"); }
            @Override public void onError() { results.add("error"); }
        });
        TestSupport.idleUntil("token error", 5000, () -> !results.isEmpty());
        assertEquals(List.of("error"), results);
        assertNull(AdSwitch.tokenInfo);
    }

    /** Fetches the profile of the saved node through the home screen's view model. */
    private Object[] fetchProfile(String nodeId) {
        // With a null nodeId nothing is written, so the fetch sees whatever "id" the store already
        // holds; the LINKERROR case relies on the store holding none.
        if (nodeId != null) MMKV.mmkvWithID("connection_data").encode("id", nodeId);
        // A started FragmentActivity is the owner that ConnectViewModel is built with.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Slots hold protocol, file and status in that order; the wait ends on the status slot, so
        // every outcome must deliver a status.
        Object[] result = new Object[3];
        new ConnectViewModel(activity, ServerConfigLoader.Companion.getInstance()).handleFileStatus(0, (protocol, file, status) -> {
            result[0] = protocol;
            result[1] = file;
            result[2] = status;
        });
        // Polls for up to 5000 ms until the callback has set a status.
        TestSupport.idleUntil("profile of " + nodeId, 5000, () -> result[2] != null);
        return result;
    }

    @Test
    public void profileFetchForOpenVpnAndIkev2NodesSetsTheVpnMode() {
        // us1 succeeds with an OpenVPN profile whose text holds a remote line, and it switches the
        // static mode to OPENVPN.
        Object[] r = fetchProfile("us1");
        assertEquals(Status.SUCCESS, r[2]);
        assertTrue(((String) r[1]).contains("remote 127.0.0.1 1194"));
        assertEquals(AdSwitch.ServerType.OPENVPN, App.vpnMode);
        // The profile request names the node in "hybridId" and the app in "softwareKey".
        Map<String, Object> asked = StubServer.received("profile").get(0);
        assertEquals("us1", asked.get("hybridId"));
        assertEquals("ravo-local-app", asked.get("softwareKey"));
        MMKV conn = MMKV.mmkvWithID("connection_data");
        // After a success, connection_data keeps the node's server id and the exact profile text
        // that was handed to the callback.
        assertEquals("vm-us1", conn.decodeString("server_id", null));
        assertEquals(r[1], conn.decodeString("file", null));

        // The same App statics are reused, so this fetch must switch the mode from OPENVPN to
        // IKEV2.
        r = fetchProfile("sg1");
        assertEquals(Status.SUCCESS, r[2]);
        // sg1 reports protocol 3, and its profile is JSON text with the user name inside.
        assertEquals(3, r[0]);
        assertTrue(((String) r[1]).contains("\"userName\":\"ikev2-user\""));
        assertEquals(AdSwitch.ServerType.IKEV2, App.vpnMode);
        // Each of the two successful fetches posts one connect_config event.
        TestSupport.idleUntil("connect_config events", 5000, () -> events("connect_config") == 2);
    }

    @Test
    public void profileFetchErrorsBusyNodeNoNodeServerDownAndEmptyProfile() {
        // With no saved node the fetch fails at once, and no profile request is sent.
        assertEquals(Status.LINKERROR, fetchProfile(null)[2]);
        assertEquals(0, StubServer.received("profile").size());

        // gb1 answers busy; besides BUSYERROR, an event with defeatReason SERVER_BUSY and
        // connectStatus "400" is reported.
        assertEquals(Status.BUSYERROR, fetchProfile("gb1")[2]);
        TestSupport.idleUntil("busy event", 5000, () -> StubServer.received("events").stream()
                .anyMatch(e -> "SERVER_BUSY".equals(e.get("defeatReason")) && "400".equals(e.get("connectStatus"))));

        assertEquals(Status.FILENULLERROR, fetchProfile("zz9")[2]);   // a node without a profile

        // An empty body and an HTML page both fail parsing and give JSONERROR.
        StubServer.override("profile", "");
        assertEquals(Status.JSONERROR, fetchProfile("us1")[2]);
        StubServer.override("profile", "<html>Bad gateway</html>");
        assertEquals(Status.JSONERROR, fetchProfile("us1")[2]);

        StubServer.setDown(true);
        // A server that is down is also reported as JSONERROR, not as a separate status.
        assertEquals(Status.JSONERROR, fetchProfile("us1")[2]);
        // None of the failures changed the mode set in setUp.
        assertEquals(AdSwitch.ServerType.AUTO, App.vpnMode);
    }

    @Test
    public void geoIpLookupFailingReportsError() {
        StubServer.setDown(true);
        List<String> results = new ArrayList<>();
        // An empty argument with the server down must reach onError exactly once and never
        // onSuccess.
        AppDataManager.Companion.getInstance(app).getLocalInfoAsync("", new LocalInfoListener() {
            @Override public void onSuccess(LocalInfo info) { results.add("ok"); }
            @Override public void onError() { results.add("error"); }
        });
        TestSupport.idleUntil("geo-IP error", 5000, () -> !results.isEmpty());
        assertEquals(List.of("error"), results);
    }

    /** A list kept from an earlier start: the splash hears SUCCESS at once, and the node's ping runs on a worker. */
    @Test
    public void keptServerListLoadsAtOnceAndPingsTheNodeOnAWorker() {
        // Seeds the cache under the key the list loader reads, with a lifetime argument of 1800,
        // so loadServers can answer from it without a network request.
        CacheStore.Companion.get(app).put("save_last_time_peers_info_json", "{\"state\":200,\"intel\":[{\"id\":\"us1\","
                + "\"enReadyDefinition\":\"us\",\"nodeNumer\":\"127.0.0.1\",\"appellationNames\":{\"en\":\"United States\"}}]}", 1800);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Built through ViewModelProvider and the app's own factory, so the model gets the same
        // dependencies the screens give it.
        ServerListViewModel model = new ViewModelProvider(activity, ViewModelFactoryProvider.INSTANCE.provideFactory(activity))
                .get(ServerListViewModel.class);
        List<ConnectListener.Status> heard = new ArrayList<>();
        MMKV conn = MMKV.mmkvWithID("connection_data");
        // The kept list is delivered synchronously: SUCCESS is in the list and the first node's id
        // is saved before loadServers returns.
        model.loadServers(heard::add);
        assertEquals(List.of(ConnectListener.Status.SUCCESS), heard);
        assertEquals("us1", conn.decodeString("id", null));
        // nodeDelay is written only when the ping finishes on a worker, so it is still missing
        // here and appears later.
        assertNull("the ping has not ended yet", conn.decodeString("nodeDelay", null));
        TestSupport.idleUntil("the node's delay", 5000, () -> conn.decodeString("nodeDelay", null) != null);
    }

    @Test
    public void onceOnlyEventIsSentOnceAndRetriedAfterAFailedSend() {
        EventReporter events = EventReporter.Companion.getInstance();
        // With the server down the first send fails; run(1500) gives it time to fail without
        // setting the flag.
        StubServer.setDown(true);
        events.markNodeConfigSaved(app);
        TestSupport.run(1500);
        StubServer.setDown(false);
        // After the server is back, a second call sends the event and sets key_save_node.
        events.markNodeConfigSaved(app);
        TestSupport.idleUntil("config_node flag", 5000, () -> MMKV.defaultMMKV().decodeBool("key_save_node", false));
        // The flag is now set, so this third call sends nothing; only one config_node event is
        // ever recorded.
        events.markNodeConfigSaved(app);
        TestSupport.run(1000);
        assertEquals(1, events("config_node"));
        // The event carries the app key in "applicationKey" and the Android id from setUp in
        // "equipId".
        Map<String, Object> sent = StubServer.received("events").get(0);
        assertEquals("ravo-local-app", sent.get("applicationKey"));
        assertEquals("device-1", sent.get("equipId"));
    }

    @Test
    public void installUploadAndFirstOpenAreSentOnceAcrossConfigReloads() {
        AppDataManager data = AppDataManager.Companion.getInstance(app);
        // The first reload sends the install upload and the first_open event; it sets
        // key_first_open to true and vpn_upload_tag to false.
        data.reloadConfig();
        TestSupport.idleUntil("first_open", 5000, () -> MMKV.defaultMMKV().decodeBool("key_first_open", false));
        // The default of true makes this wait pass only once the flag has really been stored as
        // false.
        TestSupport.idleUntil("upload flag", 5000, () -> !MMKV.defaultMMKV().decodeBool("vpn_upload_tag", true));
        // A second reload with both flags set must add no install request and no first_open event
        // within 1500 ms.
        data.reloadConfig();
        TestSupport.run(1500);
        assertEquals(1, StubServer.received("install").size());
        assertEquals("ravo-local-app", StubServer.received("install").get(0).get("handsetId"));
        assertEquals(1, events("first_open"));
    }
}
