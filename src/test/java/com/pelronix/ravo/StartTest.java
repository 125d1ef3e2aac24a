/*
 * Adds start-up cases to Start. It inherits Start's own test, its @Before and @After resets, and
 * its helpers. The cases are: closing the privacy screen, a later start with a saved node, a start
 * with no network, and a node list that fails. Each case starts StubServer and creates a Host
 * before launching, then checks the screen through view ids and string resources, and checks what
 * StubServer received. The last case pauses Robolectric's choreographer and waits on a Volley
 * request listener, so that the splash's timed work cannot run before the node list's answer
 * reaches the main thread.
 */
package com.pelronix.ravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import com.android.volley.RequestQueue;
import com.pelronix.ravo.app.R;
import com.pelronix.ravo.ui.activity.MainActivity;
import com.pelronix.ravo.ui.activity.PrivacyActivity;
import com.tencent.mmkv.MMKV;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubserver.StubServer;
import unnamed.PeersInfoStore;
import unnamed.RequestManager;

/** Start: the first run's privacy screen (the accept path is Start's own test, inherited), a later start, no network. */
public class StartTest extends Start {
    @Test
    public void closingThePrivacyScreenEndsTheApp() throws Exception {
        TestSupport.startServer();
        TestSupport.Host host = new TestSupport.Host();
        MainActivity main = launch().get();
        PrivacyActivity privacy = open(PrivacyActivity.class, awaitStarted(host, "the privacy screen")).get();
        // Back does nothing on the privacy screen; only ll_close dismisses it.
        privacy.onBackPressed();
        assertFalse("back does not leave the privacy screen", privacy.isFinishing());
        privacy.findViewById(R.id.ll_close).performClick();
        assertTrue(privacy.isFinishing());
        // Closing the privacy screen also finishes MainActivity below it. The privacy flag stays
        // set, so the next start asks again.
        assertTrue(main.isFinishing());
        assertTrue(PeersInfoStore.shouldShowPrivacy());
    }

    @Test
    public void laterStartShowsTheSavedNodeWithFlagAndDelayThenUsesTheKeptList() throws Exception {
        TestSupport.startServer();
        TestSupport.setAndroidId("device-7");
        // Privacy is already accepted, so the launch should go straight to home without a privacy
        // screen.
        PeersInfoStore.setShowPrivacy(false);
        // The saved node id selects the node home shows. This test expects it to show Germany
        // rather than the United States of a first run.
        MMKV.mmkvWithID("connection_data").encode("id", "de1");
        TestSupport.Host host = new TestSupport.Host();
        ActivityController<MainActivity> first = launch();
        awaitHome(host, first.get());
        assertNoPrivacyScreen();
        assertEquals("Germany", text(first.get(), R.id.tv_city));
        assertTrue(text(first.get(), R.id.tv_delay).matches("\\d+ ms"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) first.get().findViewById(R.id.iv_city_icon)).getDrawable()).getBitmap();
        // sameAs compares pixels, so the test checks that the shown image matches the de asset and
        // differs from the us asset.
        assertTrue("the de flag", shown.sameAs(flag("de")) && !shown.sameAs(flag("us")));
        // The first "nodes" request carries the Android id set above, under facilityNo.
        assertEquals("device-7", StubServer.received("nodes").get(0).get("facilityNo"));
        // The "NULL" default makes a missing key fail with a readable value, not a null.
        assertEquals("kp,cu", MMKV.mmkvWithID("vpn_settings").decodeString("block_country", "NULL"));

        // Back on home is sent as a key event through onKeyDown, and it finishes the activity.
        first.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        // Drops what StubServer recorded, so the emptiness check below sees only the second
        // launch's requests.
        StubServer.clear();
        ActivityController<MainActivity> again = launch();
        awaitHome(host, again.get());
        assertEquals("Germany", text(again.get(), R.id.tv_city));
        // The second launch reaches home with no new "nodes" request.
        assertTrue("the list kept for 30 minutes is used", StubServer.received("nodes").isEmpty());
    }

    @Test
    public void noNetworkShowsTheErrorDialogAndOkClosesTheApp() throws Exception {
        TestSupport.startServer();
        StubServer.override("ads", "{\"ment\":200,\"detail\":[]}");   // without a network no ad loads either
        PeersInfoStore.setShowPrivacy(false);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is reported as a disconnected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Built only for its service bindings. It is not kept, because this test never idles
        // through runStarted.
        new TestSupport.Host();
        MainActivity main = launch().get();
        // The dialog is already present right after setup, before any idling.
        assertNotNull("the dialog's title", findText(main, R.string.string_dialog_network_title));
        // Fifteen seconds of main-looper time pass, long enough for the splash's own delays, and
        // no hand-over happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull("no hand-over to home", main.findViewById(R.id.tv_city));
        assertTrue(StubServer.received("nodes").isEmpty());
        main.findViewById(R.id.tv_ok).performClick();
        assertTrue(main.isFinishing());
        // tv_ok is gone once the dialog is dismissed.
        assertNull("the dialog is gone", main.findViewById(R.id.tv_ok));
    }

    /**
     * A node list that fails (a refused state, then the server down) keeps the splash on its error dialog. The clock
     * stands still until the answer, so nothing the splash delays (its ad, its hand-over) runs before it: until then
     * frames run only as the test moves the clock (else the splash's 9 s reveal moved it a frame each, in the first
     * idle), and the test moves it only once the answer is on its way to the main thread.
     */
    @Test
    public void serverListFailingShowsTheErrorDialogAndStaysOnTheSplash() throws Exception {
        TestSupport.startServer();
        PeersInfoStore.setShowPrivacy(false);
        new TestSupport.Host();
        // Volley dispatches requests off the main thread, so the count is atomic. It counts only
        // finished network dispatches for the node-list URL.
        AtomicInteger answered = new AtomicInteger();
        RequestManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().addRequestEventListener(
                (request, event) -> {
                    if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED
                            && request.getUrl().contains("/points/getListing")) answered.incrementAndGet();
                });
        // First round: the server answers with state 500. Second round: the server is down, so the
        // request itself fails.
        for (boolean down : new boolean[] {false, true}) {
            StubServer.clear();
            StubServer.override("nodes", "{\"state\":500}");
            StubServer.setDown(down);
            // Taken before launch, so the loop below waits for this round's answer only.
            int before = answered.get();
            // With frames paused, the main-looper clock does not move until the test moves it.
            ShadowChoreographer.setPaused(true);
            ActivityController<MainActivity> c = launch();
            MainActivity main = c.get();
            long deadline = System.nanoTime() + 8_000_000_000L;
            // The main looper is not idled while waiting; only real time passes, up to 8 s, so no
            // splash delay runs before the answer.
            while (answered.get() == before) {
                assertTrue("the node list's answer", System.nanoTime() < deadline);
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // a frame lifts the layout's barrier
            assertNotNull("the error dialog", findText(main, R.string.string_dialog_network_title));
            // Frames run again, and 15 s of splash time pass without a hand-over to home.
            ShadowChoreographer.setPaused(false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertNull("no hand-over to home", main.findViewById(R.id.tv_city));
            main.findViewById(R.id.tv_ok).performClick();
            assertTrue(main.isFinishing());
            // Destroyed so the next round launches a fresh MainActivity.
            c.pause().stop().destroy();
        }
    }

    private static void assertNoPrivacyScreen() {
        Intent next;
        // Drains every activity started so far and fails if any was PrivacyActivity. Intents
        // without a component pass.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertFalse(next.toString(), next.getComponent() != null
                    && next.getComponent().getClassName().equals(PrivacyActivity.class.getName()));
        }
    }

    private static Bitmap flag(String code) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        try (InputStream in = c.getAssets().open("flags/" + code + "@3x.png")) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static android.view.View findText(MainActivity a, int res) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // Searches the whole window, dialogs on it included, for views whose text matches the
        // string resource. It returns the first view found, or null.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(res), android.view.View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }
}
