/*
 * Runs the whole app under Robolectric with StubServer and checks, screen by screen, which ads
 * load and show, at which position, and what the server hears about them. setUp resets every
 * process-wide thing earlier tests touch: App's static flags, the ad cache and config lists,
 * fragment companions, the data singleton, observer lists, VpnStatus listeners, EventBus maps and
 * the foreground count. It then records each ad state as "STATE slot position" in ev and notes
 * each created MainActivity in main. Tests wait with host.idleUntil or advance time with
 * TestSupport.run.
 */
package com.pelronix.ravo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.pelronix.ravo.app.R;
import com.pelronix.ravo.ui.activity.AdmobAdActivity;
import com.pelronix.ravo.ui.activity.ChooseActivity;
import com.pelronix.ravo.ui.activity.ConnectReportsActivity;
import com.pelronix.ravo.ui.activity.ErrorActivity;
import com.pelronix.ravo.ui.activity.LocalsActivity;
import com.pelronix.ravo.ui.activity.MainActivity;
import com.pelronix.ravo.ui.fragment.HomeFragment;
import com.pelronix.ravo.ui.fragment.SplashFragment;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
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
import unnamed.*;
import unnamed.AdDefinitions.AdCachePosition;
import unnamed.AdSwitch.ConnectionState;

/** Ads on the screens: each screen shows its ads through its own code, the ads stand-in and the server's ad list. */
@RunWith(RobolectricTestRunner.class)
public class AdsOnScreensTest {
    private final List<String> ev = new CopyOnWriteArrayList<>();
    /**
     * Intents drained from the application shadow, kept until a test clears them.
     */
    private final List<Intent> started = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport.Host host;
    private ActivityController<MainActivity> ctl;
    /**
     * a is the activity that home() built; main is the MainActivity created last, set by the
     * lifecycle callback.
     */
    private MainActivity a, main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.setAndroidId("device-1");
        App.vpnState = ConnectionState.DISCONNECTED;
        App.vpnMode = AdSwitch.ServerType.AUTO;
        App.hotStart = App.connectAdShown = App.homeKeyPressed = AdSwitch.adsDisabled = false;
        App.adCache.clear();
        AdDefinitions.INSTANCE.setAdsInfoList(new ArrayList<>());
        AdsInfoListManager.Companion.getInstance().clear();
        // The companion flags of the splash and home screens persist across tests, so they are
        // reset here.
        SplashFragment.Companion.setAdShown(false);
        SplashFragment.Companion.setTimeoutElapsed(false);
        HomeFragment.HomeFragmentCompanion.setAdDisplayed(false);
        // The data singleton keeps the first test's App (and so its stored ad config): start it afresh.
        Field dm = AppDataManager.class.getDeclaredField("instance");
        dm.setAccessible(true);
        dm.set(null, null);
        // Screens of earlier tests in this JVM stay registered with the process-wide buses: drop them.
        clear(listeners(AdStateObservers.class, "listeners"), null);
        clear(listeners(AdTaskObservers.class, "listeners"), null);
        // Only BaseAdFragment observers are dropped from the config list; any other observer
        // registered there stays.
        clear(listeners(AdConfigObservers.class, "listeners"), BaseAdFragment.class);
        clear(listeners(de.blinkt.openvpn.core.VpnStatus.class, "stateListeners"), null);
        clear(listeners(de.blinkt.openvpn.core.VpnStatus.class, "byteCountListeners"), null);
        // EventBus keeps its subscribers in these two maps, so emptying both unregisters every
        // earlier screen from the default bus.
        for (String f : new String[] {"subscriptionsByEventType", "typesBySubscriber"}) {
            Field m = EventBus.class.getDeclaredField(f);
            m.setAccessible(true);
            ((Map<?, ?>) m.get(EventBus.getDefault())).clear();
        }
        // The library's foreground count spans the tests of this JVM: this test's screens start it from 0.
        Class<?> life = Class.forName("com.blankj.utilcode.util.UtilsActivityLifecycleImpl");
        Field count = life.getDeclaredField("mForegroundCount"), inst = life.getDeclaredField("INSTANCE");
        count.setAccessible(true);
        inst.setAccessible(true);
        count.setInt(inst.get(null), 0);
        // The recorder that count and waitFor read.
        AdStateObservers.INSTANCE.register((s, c, p, t, src) -> ev.add(s + " " + c + " " + p));
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Captures each MainActivity as it is created, including one built later in a test.
            public void onActivityCreated(Activity x, Bundle b) { if (x instanceof MainActivity) main = (MainActivity) x; }
            public void onActivityStarted(Activity x) { }
            public void onActivityResumed(Activity x) { }
            public void onActivityPaused(Activity x) { }
            public void onActivityStopped(Activity x) { }
            public void onActivitySaveInstanceState(Activity x, Bundle b) { }
            public void onActivityDestroyed(Activity x) { }
        });
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetGlideTag();
    }

    private static Collection<?> listeners(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // get(null) works because these are static fields.
        return (Collection<?>) f.get(null);
    }

    private static void clear(Collection<?> list, Class<?> only) {
        // A null only removes everything; otherwise only instances of that class are removed.
        list.removeIf(o -> only == null || only.isInstance(o));
    }

    private void home() {
        // Marks the privacy terms accepted before launch.
        PeersInfoStore.setShowPrivacy(false);
        host = new TestSupport.Host();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        // The connect button exists once the home screen is up; 20 s leaves room for the splash
        // and its ad.
        host.idleUntil("home", 20000, () -> a.findViewById(R.id.iv_main_connect) != null);
    }

    private void tap() {
        a.findViewById(R.id.iv_main_connect).performClick();
    }

    private void connect() {
        tap();
        host.idleUntil("connected", 10000, () -> App.vpnState == ConnectionState.CONNECTED);
    }

    private long count(String e) {
        // Exact matches only, e.g. "SHOWED INTERSTITIAL4DC SPLASHAD".
        return ev.stream().filter(e::equals).count();
    }

    private void waitFor(String e) {
        host.idleUntil(e, 10000, () -> ev.contains(e));
    }

    private void awaitInterstitial(AdCachePosition pos) {
        host.idleUntil(pos + " ready", 10000, () -> {
            AdCache.AdCacheEntry e = AdCache.INSTANCE.getCachedAd(pos);
            // Ready means cached, loaded and not yet shown, so the next show can use this ad.
            return e != null && e.getInterstitialAd() != null && e.getInterstitialAd().isFinish() && !e.getInterstitialAd().isShowed();
        });
    }

    private void backFromLocations() {
        a.findViewById(R.id.iv_main_local).performClick();
        // The locations screen is built from the intent MainActivity started, then left with its
        // back button. started is then cleared so later lookups see only new intents.
        Robolectric.buildActivity(LocalsActivity.class, startedActivity(LocalsActivity.class)).setup().get()
                .findViewById(R.id.ll_back).performClick();
        started.clear();
        TestSupport.run(500);
    }

    /** The ad events the server received, as "affairName unit position". */
    private static List<String> adEvents() {
        // An empty unit id leaves two spaces, e.g. "ad_load  INTERSTITIAL4C".
        return StubServer.received("events").stream().filter(m -> String.valueOf(m.get("affairName")).startsWith("ad_"))
                .map(m -> m.get("affairName") + " " + m.get("advertiseId") + " " + m.get("adsLocation")).collect(Collectors.toList());
    }

    private Intent startedActivity(Class<?> c) {
        // Drains every pending start into started, then returns the first intent for class c, or
        // null. Earlier intents stay findable until started is cleared.
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) started.add(i);
        return started.stream().filter(x -> x.getComponent() != null && x.getComponent().getClassName().equals(c.getName()))
                .findFirst().orElse(null);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock, running every task due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void splashShowsPreloadedInterstitialBeforeHome() {
        List<String> loadedBeforeHome = new ArrayList<>();
        AdStateObservers.INSTANCE.register((s, c, p, t, src) -> {
            // Counts only states reported while MainActivity exists but its home view is not yet
            // inflated, which is during the splash.
            if (main != null && main.findViewById(R.id.iv_main_connect) == null) loadedBeforeHome.add(s + " " + c);
        });
        home();
        assertTrue("the splash waits for its ad", loadedBeforeHome.contains("LOADED INTERSTITIAL4DC"));
        // The splash shows the 4DC interstitial exactly once, and then the home card shows the 4DC
        // native ad.
        assertEquals(1, count("SHOWED INTERSTITIAL4DC SPLASHAD"));
        host.idleUntil("the splash ad's load events", 5000, () -> adEvents().containsAll(List.of(
                "ad_load ca-app-pub-local/interstitial-1 INTERSTITIAL4DC", "ad_load_success ca-app-pub-local/interstitial-1 INTERSTITIAL4DC")));
        waitFor("SHOWED NATIVE4DC MAINBANNERAD");
        host.idleUntil("revenue", 5000, () -> StubServer.received("revenue").size() == 2);
        // One revenue report per shown ad, sorted so that their arrival order does not matter.
        assertEquals(List.of("ca-app-pub-local/interstitial-1 INTERSTITIALAD USD 1000", "ca-app-pub-local/native-4 NATIVEAD USD 1000"),
                StubServer.received("revenue").stream().map(m -> m.get("advertiseId") + " " + m.get("adFormat") + " "
                        + m.get("fund") + " " + m.get("advertisingValue")).sorted().collect(Collectors.toList()));
        assertEquals("1.1.2", StubServer.received("events").get(0).get("versionCall"));
    }

    @Test
    public void splashWithoutAdConfigGoesStraightHome() {
        // An empty ad list: no SHOWED state, no ad events, and the home card container stays
        // hidden.
        StubServer.override("ads", "{\"ment\":200,\"detail\":[]}");
        home();
        TestSupport.run(1000);
        assertTrue(ev.toString(), ev.stream().noneMatch(e -> e.startsWith("SHOWED")));
        assertEquals(List.of(), adEvents());
        assertEquals(View.GONE, a.findViewById(R.id.ll_adview_native).getVisibility());
    }

    @Test
    public void hotStartUsesSplashHotPosition() {
        home();
        waitFor("LOADED INTERSTITIAL4DC NULL");
        // Pausing and stopping the only activity sends the app to the background, which sets
        // App.hotStart.
        ctl.pause().stop();
        TestSupport.run(300);
        assertTrue(App.hotStart);
        ctl.destroy();
        // Cleared so the callback records the new MainActivity.
        main = null;
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.idleUntil("home again", 20000, () -> again.findViewById(R.id.iv_main_connect) != null);
        // The relaunch shows at SPLASH_HOT; the cold start's SPLASHAD show stays at one.
        assertEquals(1, count("SHOWED INTERSTITIAL4DC SPLASH_HOT"));
        assertEquals(1, count("SHOWED INTERSTITIAL4DC SPLASHAD"));
    }

    @Test
    public void connectShowsConnectAdThenReport() {
        home();
        connect();
        // The connect starts both the full-screen ad and the report screen.
        host.idleUntil("connect ad", 5000, () -> startedActivity(AdmobAdActivity.class) != null);
        Intent ad = startedActivity(AdmobAdActivity.class);
        assertEquals(AdDefinitions.AdPosition.CONNECTAD, ad.getSerializableExtra("extra_ad_position"));
        assertNotNull(startedActivity(ConnectReportsActivity.class));
        // Robolectric does not launch started intents, so the ad screen is built from the intent
        // itself.
        AdmobAdActivity full = Robolectric.buildActivity(AdmobAdActivity.class, ad).setup().get();
        assertEquals(View.VISIBLE, full.findViewById(R.id.fl_ad).getVisibility());
        assertTrue(text(full.getWindow().getDecorView(), R.id.ad_headline).startsWith("Ad native-"));
        TestSupport.run(200);
        // Exactly one native show at CONNECTAD, and the connect-ad flag is set.
        assertEquals(1, ev.stream().filter(e -> e.startsWith("SHOWED NATIVE") && e.endsWith("CONNECTAD")).count());
        assertTrue(App.connectAdShown);
        assertEquals(View.VISIBLE, full.findViewById(R.id.iv_ad_close).getVisibility());
        full.findViewById(R.id.ll_skip).performClick();
        assertTrue(full.isFinishing());
    }

    /** Close status 2: the full-screen native ad counts five seconds down before its skip works; back never closes it. */
    @Test
    public void fullScreenNativeAdSkipsOnlyAfterItsCountdown() {
        home();
        host.idleUntil("a native ad", 5000, () -> {
            AdCache.AdCacheEntry e = AdCache.INSTANCE.getCachedAd(AdCachePosition.NATIVE4DC);
            return e != null && e.getNativeAd().isFinish() && !e.getNativeAd().isShowed();
        });
        // Set on the cached ad before the screen is built, so the screen reads close status 2.
        AdCache.INSTANCE.getCachedAd(AdCachePosition.NATIVE4DC).getNativeAd().setCloseButtonStatus(2);
        AdmobAdActivity full = Robolectric.buildActivity(AdmobAdActivity.class, new Intent(app, AdmobAdActivity.class)
                .putExtra("extra_ad_type", AdCachePosition.NATIVE4DC)
                .putExtra("extra_ad_position", AdDefinitions.AdPosition.CONNECTAD)).setup().get();
        View skip = full.findViewById(R.id.ll_skip);
        // In this mode the close icon is hidden, and back and an early skip do nothing.
        assertEquals(View.GONE, full.findViewById(R.id.iv_ad_close).getVisibility());
        full.onBackPressed();
        skip.performClick();
        idleFor(4000);
        // At 4000 ms the countdown is still running; at 5500 ms it has ended and skip finishes the
        // screen.
        skip.performClick();
        assertFalse(full.isFinishing());
        idleFor(1500);
        skip.performClick();
        assertTrue(full.isFinishing());
        assertEquals(1, count("SHOWED NATIVE4DC CONNECTAD"));
    }

    /** A connection ended by the service (the auto-disconnect alarm) shows no disconnect ad: the 4C interstitial stays. */
    @Test
    public void connectAdIsTheConnectedInterstitialWhenOneIsReady() {
        home();
        connect();
        waitFor("LOADED INTERSTITIAL4C NULL");
        app.sendBroadcast(new Intent(com.pelronix.ravo.service.BaseVPNService.ALARM_WAKE_ACTION));
        host.idleUntil("dropped", 5000, () -> App.vpnState == ConnectionState.DISCONNECTED);
        // Drains and discards the first connect's full-screen ad, so the check below sees only the
        // second connect's intents.
        startedActivity(AdmobAdActivity.class);
        started.clear();
        connect();
        waitFor("SHOWED INTERSTITIAL4C CONNECTAD");
        // The ready 4C interstitial is used, so the full-screen native screen is not started.
        assertNull(startedActivity(AdmobAdActivity.class));
        assertNotNull(startedActivity(ConnectReportsActivity.class));
        assertTrue(App.connectAdShown);
        host.idleUntil("its revenue, from the node's address", 5000, () -> StubServer.received("revenue").stream()
                .anyMatch(m -> "ca-app-pub-local/interstitial-3".equals(m.get("advertiseId")) && "127.0.0.1".equals(m.get("zoneAddress"))));
    }

    /** Connected, each of these shows one interstitial, from the connected (4C) slot. */
    @Test
    public void disconnectBackAndChooserAdsShowOnceEach() {
        home();
        connect();
        awaitInterstitial(AdCachePosition.INTERSTITIAL4C);
        // Going back from locations while connected shows one back ad from the 4C slot; the 4DC
        // slot shows nothing beyond the splash.
        backFromLocations();
        assertEquals(ev.toString(), 1, count("SHOWED INTERSTITIAL4C BACKAD"));
        assertEquals("only the splash's: " + ev, 1, ev.stream().filter(e -> e.startsWith("SHOWED INTERSTITIAL4DC")).count());
        awaitInterstitial(AdCachePosition.INTERSTITIAL4C);
        a.findViewById(R.id.rl_main_choice).performClick();
        // Finishing the chooser also shows a back ad, bringing the 4C back ads to two.
        Robolectric.buildActivity(ChooseActivity.class, startedActivity(ChooseActivity.class)).setup().get().finish();
        TestSupport.run(500);
        assertEquals(ev.toString(), 2, count("SHOWED INTERSTITIAL4C BACKAD"));
        awaitInterstitial(AdCachePosition.INTERSTITIAL4C);
        // A splash refresh event must not show a back ad.
        EventBus.getDefault().post(new com.pelronix.ravo.dao.MessageEvent(true, SplashFragment.class));   // the splash's refresh
        TestSupport.run(500);
        assertEquals("no back ad for other events", 2, count("SHOWED INTERSTITIAL4C BACKAD"));
        // The app is connected, so the tap disconnects and shows one 4C interstitial at
        // DISCONNECTAD.
        tap();
        TestSupport.run(2500);
        assertEquals(ev.toString(), 1, count("SHOWED INTERSTITIAL4C DISCONNECTAD"));
        assertEquals(2, count("SHOWED INTERSTITIAL4C BACKAD"));
    }

    @Test
    public void homeNativeCardBindsCachedAdThenLoadedBannerTakesSlot() {
        // Apps config with placardBraceTime 2: the native card shows first, and a loaded banner
        // later takes its slot.
        StubServer.override("appsconfig", "{\"condition\":200,\"data\":{\"autoUnlinkMinute\":30,\"placardBraceTime\":2}}");
        home();
        waitFor("SHOWED NATIVE4DC MAINBANNERAD");
        View card = a.findViewById(R.id.native_banner_ad_view);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_adview_native).getVisibility());
        assertEquals(View.VISIBLE, card.getVisibility());
        // The card's fields come from the cached ad: headline, a rating bar in place of the
        // secondary line, body, icon, call-to-action text and its background.
        assertEquals("Ad native-4", text(card, R.id.primary));
        assertEquals(View.GONE, card.findViewById(R.id.secondary).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.rating_bar).getVisibility());
        assertEquals("Native ad of unit ca-app-pub-local/native-4", text(card, R.id.body));
        assertNotNull(((android.widget.ImageView) card.findViewById(R.id.icon)).getDrawable());
        assertEquals("Open", text(card, R.id.cta));
        assertEquals(R.drawable.button_ad_invisible, shadowOf(card.findViewById(R.id.cta).getBackground()).getCreatedFromResId());
        android.widget.LinearLayout banner = a.findViewById(R.id.ll_adview);
        // The banner view is added within 6 s; then the banner group is shown and the native card
        // is hidden.
        host.idleUntil("banner", 6000, () -> banner.getChildCount() > 0);
        assertTrue(banner.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_adview_group).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_adview_native).getVisibility());
    }

    @Test
    public void homeNativeCardIsRefreshedWithoutBanner() {
        // Two ad entries and placardBraceTime 3: the card is refreshed instead of giving way to a
        // banner.
        StubServer.override("ads", ads("1,1,a", "2,4,b"));
        StubServer.override("appsconfig", "{\"condition\":200,\"data\":{\"autoUnlinkMinute\":30,\"placardBraceTime\":3}}");
        home();
        waitFor("SHOWED NATIVE4DC MAINBANNERAD");
        // No second show comes within 2 s, but one comes within the next 4 s.
        TestSupport.run(2000);
        assertEquals(1, count("SHOWED NATIVE4DC MAINBANNERAD"));
        host.idleUntil("refresh", 4000, () -> count("SHOWED NATIVE4DC MAINBANNERAD") == 2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.native_banner_ad_view).getVisibility());
    }

    /** The server's ad list: entries "genre,arrange,unit" (an empty unit fails to load). */
    private static String ads(String... entries) {
        StringBuilder b = new StringBuilder("{\"ment\":200,\"detail\":[");
        for (String e : entries) {
            // The -1 limit keeps a trailing empty field, so "1,3," yields an empty unit instead of
            // a missing third field.
            String[] f = e.split(",", -1);
            // A comma goes before every entry but the first, detected by the builder still ending
            // in '['. For example, ads("1,1,a") gives
            // {"ment":200,"detail":[{"genre":1,"arrange":1,"adsKey":"a","state":1,"AdsKeyStatus":2}]}.
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append("{\"genre\":").append(f[0]).append(",\"arrange\":")
                    .append(f[1]).append(",\"adsKey\":\"").append(f[2]).append("\",\"state\":1,\"AdsKeyStatus\":2}");
        }
        return b.append("]}").toString();
    }

    @Test
    public void failedInterstitialIsRetriedTwiceThenItsSlotCleared() {
        // The entry with an empty unit fails on every try.
        StubServer.override("ads", ads("1,1,a", "1,3,", "2,4,b"));
        home();
        connect();
        // Three failures: the first load and two retries.
        host.idleUntil("three failures", 10000, () -> adEvents().stream().filter(e -> e.startsWith("ad_load_failed")).count() == 3);
        // After the last failure the 4C slot holds nothing.
        assertFalse(AdCache.INSTANCE.hasCachedAd(AdCachePosition.INTERSTITIAL4C));
        // Four more seconds bring no further attempt: three loads and three failures remain, each
        // with an empty unit.
        TestSupport.run(4000);
        List<String> sent = adEvents();
        assertEquals(3, sent.stream().filter("ad_load  INTERSTITIAL4C"::equals).count());
        assertEquals(3, sent.stream().filter("ad_load_failed  INTERSTITIAL4C"::equals).count());
    }

    @Test
    public void nativeScreensShowCachedAdInTheirTemplate() {
        home();
        waitFor("SHOWED NATIVE4DC MAINBANNERAD");
        waitFor("LOADED NATIVE4DC NULL");
        // Waits for a second native load, so that a fresh, unshown ad is cached after the home
        // card took the first.
        host.idleUntil("reload", 5000, () -> count("LOADED NATIVE4DC NULL") == 2);
        Activity error = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        assertNativeShown(error);
        // The error screen's shown ad is reloaded meanwhile: the report shows the fresh one at once, or loads its own.
        ActivityController<ConnectReportsActivity> report = Robolectric.buildActivity(ConnectReportsActivity.class).setup();
        host.idleUntil("report ad", 5000, () -> report.get().findViewById(R.id.adview) != null);
        assertNativeShown(report.get());
        // Leaves time for the next reload before the locations screen opens.
        TestSupport.run(2000);
        assertNativeShown(Robolectric.buildActivity(LocalsActivity.class).setup().get());
        // Error, report and locations each show one native ad, apart from the home card's.
        assertEquals(3, ev.stream().filter(e -> e.startsWith("SHOWED NATIVE4DC") && !e.endsWith("MAINBANNERAD")).count());
    }

    private static void assertNativeShown(Activity s) {
        // The ad view must exist, with its group visible and a headline taken from a native ad.
        assertNotNull("skeleton hidden", s.findViewById(R.id.adview));
        assertEquals(View.VISIBLE, s.findViewById(R.id.adview_group).getVisibility());
        assertTrue(text(s.findViewById(R.id.ad_template), R.id.ad_headline).startsWith("Ad native-"));
    }

    @Test
    public void adsOffHideTheNativeScreens() {
        // With ads switched off, each native screen keeps its ad view but hides the group.
        AdSwitch.adsDisabled = true;
        for (Class<? extends Activity> c : List.of(ErrorActivity.class,
                ConnectReportsActivity.class, LocalsActivity.class)) {
            Activity s = Robolectric.buildActivity(c).setup().get();
            TestSupport.run(300);
            assertNotNull(c.getSimpleName() + ": no skeleton", s.findViewById(R.id.adview));
            assertEquals(c.getSimpleName(), View.GONE, s.findViewById(R.id.adview_group).getVisibility());
        }
    }

    @Test
    public void adCanShowOffShowsNoAds() {
        // With ad_can_show false in vpn_settings, no ad shows and the home card stays hidden.
        com.tencent.mmkv.MMKV.mmkvWithID("vpn_settings").encode("ad_can_show", false);
        home();
        TestSupport.run(1500);
        assertTrue(ev.toString(), ev.stream().noneMatch(e -> e.startsWith("SHOWED")));
        assertEquals(View.GONE, a.findViewById(R.id.ll_adview_native).getVisibility());
    }

    /** One show a day: the back ad and the home card (refreshed every 2 s) each show once, though ads stay ready. */
    @Test
    public void dailyImpressionLimitHolds() {
        StubServer.override("ads", ads("1,1,a", "2,4,b"));
        // userDailyLargestAdsExpressData 1 sets a limit of one show.
        StubServer.override("appsconfig", "{\"condition\":200,\"data\":{\"autoUnlinkMinute\":30,\"placardBraceTime\":2,"
                + "\"userDailyLargestAdsExpressData\":1}}");
        home();
        // Two rounds of going back from locations, each with a ready ad and 2 s in between.
        for (int i = 0; i < 2; i++) {
            awaitInterstitial(AdCachePosition.INTERSTITIAL4DC);
            backFromLocations();
            TestSupport.run(2000);
        }
        // The splash, the back ad and the home card each show once, so the limit is counted per
        // position here.
        assertEquals(ev.toString(), 1, count("SHOWED INTERSTITIAL4DC BACKAD"));
        assertEquals(1, count("SHOWED INTERSTITIAL4DC SPLASHAD"));
        assertEquals(1, count("SHOWED NATIVE4DC MAINBANNERAD"));
    }
}
