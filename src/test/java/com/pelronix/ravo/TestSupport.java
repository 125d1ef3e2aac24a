/*
 * Set-up shared by both test classes. It starts StubServer and clears what it holds, and it
 * advances Robolectric's paused main looper in step with wall-clock time so that worker threads
 * and timed main-thread work keep their relative timing. It also writes the Android id and dumps
 * visible views. Its Host plays the system's part for the VPN services and the engine activity: it
 * creates them, wires up their bindings, and feeds them the start intents the app queues.
 * Host.idleUntil combines the two, running what the app started before each check of the
 * condition.
 */
package com.pelronix.ravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import de.blinkt.openvpn.core.OpenVPNService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.ui.VpnProfileControlActivity;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import stubserver.StubServer;

/** Shared test set-up: the server stand-in on the settings' port, loopers and library globals. */
public final class TestSupport {
    /**
     * Holds only static helpers and Host, so it is never instantiated.
     */
    private TestSupport() {}

    public static void startServer() throws Exception {
        StubServer.start(StubServer.PORT);
        // Cleared after starting, so no state from an earlier test is left on the server.
        StubServer.clear();
    }

    /**
     * Robolectric's main looper is paused: work posted from other threads runs only when idled, and its clock
     * moves only when advanced. The clock follows real time here, as on a device.
     */
    public static void idleUntil(String what, long timeoutMs, BooleanSupplier done) {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        // The condition is checked first, so one that already holds returns with just the final
        // idle. Otherwise each pass sleeps 10 ms of real time for worker threads, then moves the
        // looper clock 10 ms, running any tasks due.
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Runs any tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run for a while, as idleUntil does. */
    public static void run(long ms) {
        // The condition never holds, so this always ends in the timeout error, which is swallowed;
        // the app runs about ms milliseconds.
        try { idleUntil("", ms, () -> false); } catch (AssertionError expected) { }
    }

    /** The device's part: the id Android gives the device, set before the app asks for it. */
    public static void setAndroidId(String id) {
        // Written to Robolectric's secure settings, where the app's own lookup of ANDROID_ID reads
        // it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /**
     * The part of the system that Robolectric leaves to the host: it creates the services the app binds and
     * starts, and the engine activity it starts, as Android would (one instance per service).
     */
    public static final class Host {
        private final Application app = RuntimeEnvironment.getApplication();
        public final OpenVPNService openVpn;
        public final VpnStateService vpnState;
        /**
         * Created on the first start intent for it and reused afterwards, so there is at most one
         * instance.
         */
        public CharonVpnService charon;

        public Host() {
            // A null prepare result means VpnService.prepare reports consent as already given, so
            // no consent screen is started.
            ShadowVpnService.setPrepareResult(null);   // the user's VPN consent, given once on a device
            openVpn = Robolectric.buildService(OpenVPNService.class).create().get();
            vpnState = Robolectric.buildService(VpnStateService.class).create().get();
            Intent vpn = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
            Intent state = new Intent(app, VpnStateService.class);
            // After this, bindService with a matching intent connects to the binder of the
            // instance created above.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(vpn, vpn.getComponent(), openVpn.onBind(vpn));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(state, state.getComponent(), vpnState.onBind(state));
        }

        /** Runs the services and engine activities the app has started since the last call. */
        public void runStarted() {
            Intent i;
            // Drains the started-service queue. Start intents for other services are removed from
            // the queue and dropped.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                // An intent without a component maps to an empty name, which matches neither
                // service.
                String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
                if (cls.equals(OpenVPNService.class.getName())) openVpn.onStartCommand(i, 0, 1);
                else if (cls.equals(CharonVpnService.class.getName())) {
                    if (charon == null) charon = Robolectric.buildService(CharonVpnService.class).create().get();
                    charon.onStartCommand(i, 0, 1);
                }
            }
            // The intent is peeked first, so a different activity, such as the privacy screen,
            // stays queued for awaitStarted. Engine activities are taken off the queue and only
            // created.
            while ((i = shadowOf(app).peekNextStartedActivity()) != null
                    && i.getComponent() != null && i.getComponent().getClassName().equals(VpnProfileControlActivity.class.getName())) {
                shadowOf(app).getNextStartedActivity();
                Robolectric.buildActivity(VpnProfileControlActivity.class, i).create();
            }
        }

        /** idleUntil, with the host running what the app starts meanwhile. */
        public void idleUntil(String what, long timeoutMs, BooleanSupplier done) {
            // runStarted runs before each check, so starts the app makes while waiting are served
            // before the condition is tested.
            TestSupport.idleUntil(what, timeoutMs, () -> { runStarted(); return done.getAsBoolean(); });
        }
    }

    /** Prints the visible views under v, with their ids and texts: what the screen shows. */
    public static void dump(View v, String indent) {
        // A view that is invisible or gone is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        // Views without a positive id print no name.
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + id + text);
        if (v instanceof ViewGroup) {
            // Each level of children is indented two more spaces.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    /** Glide allows one tag id per process; each test's App sets it again. */
    public static void resetGlideTag() throws Exception {
        // Looked up by name, so the static fields are reached through reflection.
        Class<?> target = Class.forName("com.bumptech.glide.request.target.ViewTarget");
        for (String name : new String[] {"isTagUsedAtLeastOnce", "tagId"}) {
            try {
                Field f = target.getDeclaredField(name);
                f.setAccessible(true);
                // tagId goes back to 0 and isTagUsedAtLeastOnce to false. A field the loaded class
                // lacks is skipped.
                f.set(null, name.equals("tagId") ? (Object) Integer.valueOf(0) : (Object) Boolean.FALSE);
            } catch (NoSuchFieldException ignored) { }
        }
    }
}
