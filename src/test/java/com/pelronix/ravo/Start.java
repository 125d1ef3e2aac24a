/*
 * Drives the app's cold start under Robolectric, from the launcher intent in the manifest through
 * the splash to the home screen, on a first run where privacy has not been accepted. The flow
 * starts StubServer, creates a Host so service bindings resolve, launches MainActivity, and waits
 * for the activity the splash starts. It then opens that activity as the system would, accepts it,
 * and replays the lifecycle a device runs when returning home. The static helpers here (launch,
 * open, awaitStarted, awaitHome, text) are reused by StartTest. Every controller built through
 * open is recorded so it can be destroyed after the test, and the static app state is reset both
 * before and after each test.
 */
package com.pelronix.ravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import com.pelronix.ravo.app.R;
import com.pelronix.ravo.ui.activity.ChooseActivity;
import com.pelronix.ravo.ui.activity.MainActivity;
import com.pelronix.ravo.ui.activity.PrivacyActivity;
import com.pelronix.ravo.ui.fragment.SplashFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import unnamed.AdDefinitions;
import unnamed.AdSwitch;
import unnamed.AppDataManager;
import unnamed.PeersInfoStore;

/**
 * The README's start command: the server stand-in, then the app as a device starts it (the App, then the
 * launcher activity of the manifest), and what the screen shows once the splash hands over. Each run is a fresh
 * install, so the privacy screen comes first: it is printed, accepted as a user would, and home is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Also called from closeScreens, so every test starts disconnected, with empty server lists
     * and no ad state carried over from an earlier test.
     */
    @Before
    public void resetStatics() throws Exception {
        App.vpnState = AdSwitch.ConnectionState.DISCONNECTED;
        // All three server lists start empty, so a test sees only the nodes StubServer serves to
        // it.
        AdSwitch.allServers = new ArrayList<>();
        AdSwitch.sortedServers = new ArrayList<>();
        AdSwitch.unsortedServers = new ArrayList<>();
        ChooseActivity.testRunning = false;
        // Both splash flags are cleared so a new splash does not treat an earlier test's ad or
        // timeout as already done.
        SplashFragment.Companion.setAdShown(false);
        SplashFragment.Companion.setTimeoutElapsed(false);
        // A new process holds no ad list yet, and its data singleton has this App, not an earlier test's.
        AdDefinitions.INSTANCE.setAdsInfoList(new ArrayList<>());
        App.adCache.clear();
        CoreTest.resetSingleton(AppDataManager.class);
    }

    @Test
    public void start() throws Exception {
        // The server must be up before launch, because the splash's first requests go to it.
        TestSupport.startServer();
        // Set before launch so the value the app reads is this one.
        TestSupport.setAndroidId("a1b2c3d4e5f60718");
        // Created before launch so the app's bindService calls for the VPN services reach real
        // service instances.
        TestSupport.Host host = new TestSupport.Host();
        ActivityController<MainActivity> main = launch();
        // On a fresh install the splash must hand over to PrivacyActivity, not to home.
        Intent next = awaitStarted(host, "the splash to hand over");
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is paused and stopped because the privacy screen now covers it, as a device
        // would do.
        main.pause().stop();
        ActivityController<PrivacyActivity> privacy = open(PrivacyActivity.class, next);
        System.out.println("\n== First run: the privacy screen ==");
        TestSupport.dump(privacy.get().getWindow().getDecorView(), "");
        System.out.println("== Accepting it (btn_accept), as the user would ==");
        privacy.get().findViewById(R.id.btn_accept).performClick();
        // Accepting finishes the privacy screen. The next three lines replay Android's order for
        // returning to the activity below: the top activity pauses, the lower one restarts and
        // resumes, then the top one stops and is destroyed.
        assertTrue(privacy.get().isFinishing());
        privacy.pause();
        main.restart().resume();
        privacy.stop().destroy();
        awaitHome(host, main.get());
        // The acceptance is persisted, so a later start skips the privacy screen.
        assertFalse(PeersInfoStore.shouldShowPrivacy());
        System.out.println("\n== Home ==");
        TestSupport.dump(main.get().getWindow().getDecorView(), "");
        String city = text(main.get(), R.id.tv_city), delay = text(main.get(), R.id.tv_delay);
        System.out.println("\nNode: " + city + ", delay " + delay + "; " + text(main.get(), R.id.tv_message) + "\n");
        assertEquals("United States", city);
        // The delay text is passed as the message, so a value such as "N/A" is printed on failure.
        // A passing value looks like "42 ms".
        assertTrue(delay, delay.matches("\\d+ ms"));
        assertEquals(main.get().getString(R.string.string_main_connect_start), text(main.get(), R.id.tv_message));
    }

    /** Starts the app's launcher activity as the home screen does. */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is resolved from the manifest through the package manager, so a change of
        // launcher activity fails the assertion below.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return open(MainActivity.class, intent);
    }

    /**
     * Holds every controller built by open, across this class and StartTest. It is emptied after
     * each test.
     */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** Opens a screen the app started (as the system would), to be closed after the test. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent);
        // The controller is recorded before setup, so it is closed after the test even if setup
        // throws.
        OPENED.add(c);
        return c.setup();
    }

    /** Closes the screens a test opened: their EventBus and VPN-status listeners are process-wide. */
    @After
    public void closeScreens() throws Exception {
        for (ActivityController<?> c : OPENED) {
            // Screens a test has already destroyed are skipped.
            if (c.get().isDestroyed()) continue;
            // Pause or stop can throw on a screen already stopped, for example one a test paused
            // and stopped itself. The error is ignored so that destroy still runs.
            try { c.pause().stop(); } catch (RuntimeException ignored) { }
            c.destroy();
        }
        OPENED.clear();
        // Resets again so statics this test changed do not reach the next one.
        resetStatics();
    }

    /** Waits until home shows a node in its node row, with its delay: the node is pinged on a worker meanwhile. */
    static void awaitHome(TestSupport.Host host, MainActivity main) {
        host.idleUntil("home with its node", 20000, () -> {
            TextView city = main.findViewById(R.id.tv_city), delay = main.findViewById(R.id.tv_delay);
            // Home counts as ready only once the city is non-empty and not "NULL", and the delay
            // is no longer "N/A". The wait gives up after 20 s.
            return city != null && city.length() > 0 && !"NULL".contentEquals(city.getText()) && !"N/A".contentEquals(delay.getText());
        });
    }

    /** Waits for the next activity the app starts. */
    static Intent awaitStarted(TestSupport.Host host, String what) {
        // A one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        host.idleUntil(what, 15000,
                () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
