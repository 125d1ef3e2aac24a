/*
 * Launches MainActivity through Start after resetting the statics, starting StubServer and turning
 * the privacy flag off, then checks which screen each home control starts. click reads the next
 * intent from Robolectric's shadow application, and open also builds that screen to check it
 * starts without finishing at once. frames draws the decor view while it advances the main looper
 * in 16 ms steps, so the drawer's open and close animations run to the end. After each test Start
 * closes the screens that were opened.
 */
package com.pelronix.ravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.ExpandableListView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.pelronix.ravo.app.R;
import com.pelronix.ravo.ui.activity.AboutActivity;
import com.pelronix.ravo.ui.activity.ChooseActivity;
import com.pelronix.ravo.ui.activity.FeedBackActivity;
import com.pelronix.ravo.ui.activity.LocalsActivity;
import com.pelronix.ravo.ui.activity.MainActivity;
import com.pelronix.ravo.ui.activity.SettingsActivity;
import com.pelronix.ravo.ui.activity.WebActivity;
import com.tencent.mmkv.MMKV;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import unnamed.PeersInfoStore;

/** Home: the drawer and its menu, the node row, the locations button, and a node picked in the chooser. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Passed to Start.awaitHome, which holds the test until home is ready.
     */
    private TestSupport.Host host;
    /**
     * The controller is kept so the chooser test can drive home's lifecycle by hand.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void home() throws Exception {
        new Start().resetStatics();
        TestSupport.startServer();
        TestSupport.setAndroidId("device-h1");
        // Set before launch so the flag is already off when home starts.
        PeersInfoStore.setShowPrivacy(false);
        host = new TestSupport.Host();
        // launch and awaitHome run in this order: the activity must exist before the test can wait
        // for home to be ready.
        main = Start.launch();
        Start.awaitHome(host, main.get());
        // Drains every intent started during launch, so click only sees the intent its own click
        // started; the loop has an empty body on purpose.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
    }

    @After
    public void close() throws Exception {
        new Start().closeScreens();
        TestSupport.resetGlideTag();   // the chooser's rows use Glide; the next test's App sets its tag again
    }

    @Test
    public void drawerMenuNodeRowAndLocationsOpenTheirScreens() throws Exception {
        MainActivity a = main.get();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        a.findViewById(R.id.iv_main_menu).performClick();
        // 600 ms of drawn frames lets the opening animation finish before the drawer's state is
        // checked.
        frames(600);
        assertTrue("the drawer opens", drawer.isDrawerOpen(Gravity.START));

        // The speed-test item opens the chooser with run_speed_test set to true; the node row
        // below opens it without that extra.
        Intent speed = open(R.id.ll_speed_test, ChooseActivity.class);
        assertTrue(speed.getBooleanExtra("run_speed_test", false));
        open(R.id.ll_feedback, FeedBackActivity.class);
        // Rate and share use click only, because their intents leave the app and there is no
        // screen of its own to build.
        Intent rate = click(R.id.ll_rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + a.getPackageName(), rate.getDataString());
        Intent share = click(R.id.ll_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(a.getString(R.string.string_main_share_text), sent.getStringExtra(Intent.EXTRA_TEXT));
        // Privacy and help both open WebActivity; only the page named in intent_url tells them
        // apart.
        assertTrue(open(R.id.ll_privacy, WebActivity.class).getStringExtra("intent_url").endsWith("PrivacyPolicy.html"));
        assertTrue(open(R.id.ll_help, WebActivity.class).getStringExtra("intent_url").endsWith("Help.html"));
        open(R.id.ll_about, AboutActivity.class);
        open(R.id.ll_setting, SettingsActivity.class);
        // 800 ms of frames lets the drawer's closing animation finish.
        frames(800);
        assertFalse("a menu item closes the drawer", drawer.isDrawerOpen(Gravity.START));

        // Once the drawer is closed, the node row and the locations button are reachable directly
        // on home.
        assertFalse(open(R.id.rl_main_choice, ChooseActivity.class).hasExtra("run_speed_test"));
        open(R.id.iv_main_local, LocalsActivity.class);
    }

    @Test
    public void aNodePickedInTheChooserShowsOnHome() throws Exception {
        // Before any choice, home shows the saved node's country.
        assertEquals("United States", Start.text(main.get(), R.id.tv_city));
        Intent intent = click(R.id.rl_main_choice);
        // Home is paused and stopped before the chooser opens, as the system would do.
        main.pause().stop();
        ActivityController<ChooseActivity> chooser = Start.open(ChooseActivity.class, intent);
        ExpandableListView list = chooser.get().findViewById(R.id.el_peers);
        // Waits up to 10000 ms for the node list to reach 5 groups.
        TestSupport.idleUntil("the node list", 10000, () -> list.getExpandableListAdapter().getGroupCount() == 5);
        // Clicking position 1 with id 1 picks the node that saves as de1, and the pick finishes
        // the chooser.
        list.performItemClick(null, 1, 1);
        assertTrue(chooser.get().isFinishing());
        chooser.pause();
        // Follows the platform's order when returning: chooser paused, home restarted and resumed,
        // chooser stopped and destroyed; home's resume must read the newly saved id.
        main.restart().resume();
        chooser.stop().destroy();
        assertEquals("de1", MMKV.mmkvWithID("connection_data").decodeString("id", ""));
        assertEquals("Germany", Start.text(main.get(), R.id.tv_city));
    }

    /** The display's part: draws home's frames (as a screen would) while time passes, so animations run. */
    private void frames(int ms) {
        // The bitmap matches the decor view's laid-out size; the view is drawn into it only so
        // animations advance.
        android.view.View root = main.get().getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // One frame every 16 ms; for example, 600 ms gives 38 frames, at t = 0, 16, …, 592.
        for (int t = 0; t < ms; t += 16) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** Clicks a view of home and returns the intent it starts. */
    private Intent click(int id) {
        main.get().findViewById(id).performClick();
        // Takes the oldest intent not yet read; the drain in setUp makes this the one started by
        // this click.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The failure message names the view by its resource entry name.
        assertTrue(main.get().getResources().getResourceEntryName(id) + " starts nothing", next != null);
        return next;
    }

    /** Clicks a view of home, checks the screen it starts, and opens that screen. */
    private Intent open(int id, Class<? extends Activity> screen) {
        Intent next = click(id);
        // Compares the intent's component class with the expected screen before building it.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Start.open builds the target screen with the same intent, so the extras reach it just as
        // they would on a device.
        Activity opened = Start.open(screen, next).get();
        assertFalse(screen.getSimpleName() + " opens", opened.isFinishing());
        return next;
    }
}
