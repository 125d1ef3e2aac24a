/*
 * Drives the node chooser under Robolectric against the stub server. Before each test, setUp
 * resets the static server lists, the sort mode, the testRunning flag and the connection state.
 * Each test then opens the activity and runs the main looper until the adapter fills. Rows are
 * read back through the adapter's own group views. The tests cover a list taken from the saved
 * JSON or from the server, the ping test and its sort toggle, a test asked for by intent, the ping
 * executor on destroy, a failed fetch, node picks and the dialog shown when a test is asked for
 * while connected.
 */
package com.pelronix.ravo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.pelronix.ravo.app.R;
import com.pelronix.ravo.ui.activity.ChooseActivity;
import com.tencent.mmkv.MMKV;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubserver.StubServer;
import unnamed.AdSwitch;
import unnamed.PeersInfoStore;

@RunWith(RobolectricTestRunner.class)
public class ChooserTest {
    /** A saved list: a node whose address answers no ping, then two loopback nodes. */
    private static final String SAVED = "{\"state\":200,\"intel\":["
            + "{\"id\":\"nl1\",\"enReadyDefinition\":\"nl\",\"nodeNumer\":\"127.0.0.256\",\"trueVip\":0,\"appellationNames\":{\"en\":\"Netherlands\"}},"
            + "{\"id\":\"us1\",\"enReadyDefinition\":\"us\",\"nodeNumer\":\"127.0.0.1\",\"trueVip\":0,\"appellationNames\":{\"en\":\"United States\"}},"
            + "{\"id\":\"jp1\",\"enReadyDefinition\":\"jp\",\"nodeNumer\":\"127.0.0.3\",\"trueVip\":1,\"appellationNames\":{\"en\":\"Japan\"}}]}";

    /**
     * Collects what the chooser posts on the default EventBus. It is registered in setUp and
     * unregistered in tearDown, so its list holds only the current test's events.
     */
    private final ScreensTest.Bus bus = new ScreensTest.Bus();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The server lists, the sort mode and testRunning are static and outlive any activity. Without
     * this reset, a list or sort order left by one test would show up in the next test's rows.
     */
    @Before public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.setAndroidId("device-1");
        App.vpnState = AdSwitch.ConnectionState.DISCONNECTED;
        AdSwitch.allServers = new ArrayList<>();
        AdSwitch.sortedServers = new ArrayList<>();
        AdSwitch.unsortedServers = new ArrayList<>();
        ChooseActivity.sortMode = ChooseActivity.SortMode.DEFAULT;
        ChooseActivity.testRunning = false;
        EventBus.getDefault().register(bus);
    }

    @After public void tearDown() throws Exception {
        EventBus.getDefault().unregister(bus);
        TestSupport.resetGlideTag();
    }

    /**
     * Runs the chooser through its whole setup lifecycle, then idles for at most 8 s until the
     * adapter has a group. A test that expects an empty list cannot use this helper and waits on
     * the loader instead.
     */
    private static ChooseActivity open() {
        ChooseActivity a = Robolectric.buildActivity(ChooseActivity.class).setup().get();
        TestSupport.idleUntil("node list", 8000, () -> a.adapter.getGroupCount() > 0);
        return a;
    }

    /** Each row as shown: "name delay". */
    private static List<String> rows(ChooseActivity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.adapter.getGroupCount(); i++) {
            // A null convert view asks the adapter for a fresh row with nothing to reuse, so the
            // text read is what the adapter renders for the current data.
            View row = a.adapter.getGroupView(i, false, null, a.peerList);
            out.add(((TextView) row.findViewById(R.id.item_name)).getText() + " " + ((TextView) row.findViewById(R.id.item_delay)).getText());
        }
        return out;
    }

    private static void speedTest(ChooseActivity a) {
        a.findViewById(R.id.iv_choose_speed).performClick();
        // The progress layout shows at once on the click, and its hiding marks the end of the
        // test. The 20 s limit leaves room for the unreachable first node.
        assertEquals(View.VISIBLE, a.speedTestLayout.getVisibility());
        TestSupport.idleUntil("speed test", 20000, () -> a.speedTestLayout.getVisibility() == View.GONE);
    }

    @Test public void savedListIsShownThenPingedAndSortedByDelayAndBack() {
        PeersInfoStore.saveServerJson(app, SAVED);
        ChooseActivity a = open();
        // Before any ping every delay reads "--" and the rows keep the saved order.
        assertEquals(List.of("Netherlands --", "United States --", "Japan --"), rows(a));
        assertTrue("the saved list needs no server", StubServer.received("nodes").isEmpty());
        speedTest(a);
        List<String> shown = rows(a);
        // After the test the unreachable node reads N/A but still comes first, because the order
        // changes only when the sort button is tapped.
        assertEquals("Netherlands N/A", shown.get(0));
        assertTrue(shown.toString(), shown.get(1).matches("United States \\d+ ms") && shown.get(2).matches("Japan \\d+ ms"));
        a.findViewById(R.id.iv_choose_sort).performClick();
        // The first tap sorts by delay: United States and Japan, which have times, come first and
        // Netherlands with N/A goes last. The second tap must give back exactly the list captured
        // before, which is the default order.
        assertEquals(List.of(shown.get(1), shown.get(2), shown.get(0)), rows(a));
        a.findViewById(R.id.iv_choose_sort).performClick();
        assertEquals(shown, rows(a));
    }

    @Test public void openedForASpeedTestItPingsByItself() {
        PeersInfoStore.saveServerJson(app, SAVED);
        // With the run_speed_test extra set, the chooser starts its pings with no click.
        Intent test = new Intent(app, ChooseActivity.class).putExtra("run_speed_test", true);
        ChooseActivity a = Robolectric.buildActivity(ChooseActivity.class, test).setup().get();
        TestSupport.idleUntil("speed test from the saved list", 20000, () -> a.adapter.getGroupCount() == 3
                && rows(a).get(1).endsWith(" ms") && a.speedTestLayout.getVisibility() == View.GONE);
        // A second chooser opened the same way shows the three known nodes before any idling. The
        // test then waits for testRunning to turn true and back to false, which proves this
        // chooser ran a test of its own instead of reusing the first one's results.
        ChooseActivity b = Robolectric.buildActivity(ChooseActivity.class, test).setup().get();
        assertEquals("known nodes are shown at once", 3, b.adapter.getGroupCount());
        TestSupport.idleUntil("speed test of the known nodes", 20000, () -> ChooseActivity.testRunning);
        TestSupport.idleUntil("its end", 20000, () -> !ChooseActivity.testRunning && b.speedTestLayout.getVisibility() == View.GONE);
    }

    @Test public void withNoSavedListTheServerListIsFetchedAndSaved() {
        ChooseActivity a = open();
        // With nothing saved, the five nodes come from the stub server. The request carries the
        // Android id from setUp as facilityNo, and the answer is stored, so the cache contains
        // gb1.
        assertEquals(5, a.adapter.getGroupCount());
        assertEquals("device-1", StubServer.received("nodes").get(0).get("facilityNo"));
        assertTrue(PeersInfoStore.getCachedServerJson(app).contains("\"gb1\""));
        assertEquals(View.GONE, a.findViewById(R.id.fl_loading).getVisibility());
    }

    @Test public void closingTheChooserEndsItsPingThreads() {
        PeersInfoStore.saveServerJson(app, SAVED);
        ActivityController<ChooseActivity> c = Robolectric.buildActivity(ChooseActivity.class).setup();
        // Destroying the chooser must leave the executor that runs the pings shut down.
        c.pause().stop().destroy();
        assertTrue(c.get().pingExecutor.isShutdown());
    }

    @Test public void serverDownWithNoSavedListShowsAnEmptyListAndSavesNothing() {
        StubServer.setDown(true);
        // Built directly rather than through open(), which would time out waiting for a group that
        // never comes.
        ChooseActivity a = Robolectric.buildActivity(ChooseActivity.class).setup().get();
        TestSupport.idleUntil("loader hidden", 8000, () -> a.findViewById(R.id.fl_loading).getVisibility() == View.GONE);
        assertEquals(0, a.adapter.getGroupCount());
        // "NULL" is what the store returns when nothing was saved, so a failed fetch writes no
        // list.
        assertEquals("NULL", PeersInfoStore.getCachedServerJson(app));
    }

    @Test public void pickingANodeSavesItAndTellsHome() {
        ChooseActivity a = open();
        // Position 1 of the server's list is de1. The pick is written to connection_data, the
        // chooser finishes, and exactly one event is posted whose boolean for this class is true.
        a.peerList.performItemClick(null, 1, 1);
        MMKV kv = MMKV.mmkvWithID("connection_data");
        assertEquals("de1", kv.decodeString("id", ""));
        assertEquals("Germany", kv.decodeString("nodeName", ""));
        assertEquals("de", kv.decodeString("nodeIcon", ""));
        assertEquals("127.0.0.2", kv.decodeString("nodeIp", ""));
        assertTrue(a.isFinishing());
        assertEquals(1, bus.got.size());
        assertTrue(bus.got.get(0).getBooleanMessage(ChooseActivity.class));

        // Position 2 is jp1. Because the state is now CONNECTED, the saved node stays de1, the
        // pick goes to a separate store, and a second event is posted.
        App.vpnState = AdSwitch.ConnectionState.CONNECTED;
        ChooseActivity b = open();
        b.peerList.performItemClick(null, 2, 2);
        assertEquals("while connected the pick waits aside", "jp1", MMKV.mmkvWithID("connection_data_cache").decodeString("id", ""));
        assertEquals("de1", kv.decodeString("id", ""));
        assertEquals(2, bus.got.size());
    }

    @Test public void speedTestWhileConnectedAsksToDisconnectFirst() {
        PeersInfoStore.saveServerJson(app, SAVED);
        App.vpnState = AdSwitch.ConnectionState.CONNECTED;
        ChooseActivity a = open();
        View decor = a.getWindow().getDecorView();
        a.findViewById(R.id.iv_choose_speed).performClick();
        // While connected, the click opens a dialog in the window instead of starting pings.
        // Cancel dismisses it, and the progress layout never shows.
        decor.findViewById(R.id.tv_cancel).performClick();
        assertNull("cancel closes the dialog", decor.findViewById(R.id.tv_ok));
        assertEquals(View.GONE, a.speedTestLayout.getVisibility());
        a.findViewById(R.id.iv_choose_speed).performClick();
        // OK sends the home broadcast that stops the tunnel. The pings still wait, so the delay
        // stays "--" until the state turns DISCONNECTED, which the test sets by hand.
        decor.findViewById(R.id.tv_ok).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "home_fragment_broadcast_stop".equals(i.getAction())));
        // Cutting off the name leaves only the delay text.
        assertEquals("--", rows(a).get(1).substring("United States ".length()));
        App.vpnState = AdSwitch.ConnectionState.DISCONNECTED;   // what home does on that broadcast
        TestSupport.idleUntil("speed test after disconnect", 20000,
                () -> rows(a).get(1).endsWith(" ms") && a.speedTestLayout.getVisibility() == View.GONE);
    }
}
