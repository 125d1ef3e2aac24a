/*
 * Drives the ad pipeline under Robolectric against StubServer. AdManager.init fetches and stores
 * the ad config, AdLoadManager fills AdCache slots, and the show paths consult AdPolicy. Every
 * step is observed through AdStateObservers and AdConfigObservers and through the events the
 * server receives. setUp clears the singletons, observer lists, caches and switches that earlier
 * tests leave behind, then registers two recorders. Tests wait on the recorders with
 * TestSupport.idleUntil.
 */
package com.pelronix.ravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.pelronix.ravo.dao.MyInterstitialAd;
import com.pelronix.ravo.dao.MyNativeAd;
import com.tencent.mmkv.MMKV;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;
import unnamed.AdCache;
import unnamed.AdConfigListener;
import unnamed.AdConfigObservers;
import unnamed.AdDefinitions;
import unnamed.AdDefinitions.AdCachePosition;
import unnamed.AdDefinitions.AdPosition;
import unnamed.AdDefinitions.AdType;
import unnamed.AdLoadManager;
import unnamed.AdManager;
import unnamed.AdPolicy;
import unnamed.AdStateListener;
import unnamed.AdStateObservers;
import unnamed.AdSwitch;
import unnamed.AdsInfoListManager;
import unnamed.AppDataManager;
import unnamed.ConnectViewModel;
import unnamed.ServerConfigLoader;

/** The ad system: config to per-slot lists, loads into the cache, shows against the daily limit, failures. */
@RunWith(RobolectricTestRunner.class)
public class AdSystemTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so a report added while an assertion streams the list does not break the
     * iteration.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final List<String> config = new CopyOnWriteArrayList<>();
    /**
     * Records each state as e.g. "LOADED NATIVE4DC NULL", the form that load() and the assertions
     * match on.
     */
    private final AdStateListener screen = (state, pos, position, type, source) -> states.add(state + " " + pos + " " + position);
    private final AdConfigListener configScreen = state -> config.add(state.name());

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.setAndroidId("device-1");
        CoreTest.resetSingleton(AppDataManager.class);
        CoreTest.resetSingleton(AdManager.class);   // with the screens of earlier tests, it leaves AdConfigObservers
        for (Class<?> c : new Class<?>[] {AdStateObservers.class, AdConfigObservers.class}) {
            // The listener lists are private static fields, reached by reflection. Clearing them
            // drops observers left by earlier tests in this JVM.
            Field f = c.getDeclaredField("listeners");
            f.setAccessible(true);
            ((List<?>) f.get(null)).clear();
        }
        // Empties the in-memory config, the slot lists and the cache, so each test starts with no
        // ad info and no loaded ads.
        AdDefinitions.INSTANCE.setAdsInfoList(new ArrayList<>());
        AdsInfoListManager.Companion.getInstance().clear();
        App.adCache.clear();
        // Starts disconnected, with ads on.
        App.vpnState = AdSwitch.ConnectionState.DISCONNECTED;
        AdSwitch.adsDisabled = false;
        AdStateObservers.INSTANCE.register(screen);
        AdConfigObservers.INSTANCE.register(configScreen);
    }

    @After
    public void tearDown() {
        AdStateObservers.INSTANCE.unregister(screen);
        AdConfigObservers.INSTANCE.unregister(configScreen);
    }

    /** What the app does on coming to the foreground: the ad config, then the per-slot lists. */
    private void loadConfig() {
        AdManager.Companion.getInstance(app).init();
        // Waits up to 5 s for configScreen to record FINISH.
        TestSupport.idleUntil("ad config", 5000, () -> config.contains("FINISH"));
    }

    private void load(AdCachePosition pos, AdType type, String expected) {
        // Waits for the exact state string, e.g. "LOADED INTERSTITIAL4DC NULL"; the position is
        // NULL because no show has stamped one yet.
        AdLoadManager.Companion.getInstance().loadAd(pos, type, app);
        TestSupport.idleUntil(expected, 5000, () -> states.contains(expected));
    }

    private static long adEvents(String name, String adId) {
        // Counts the server-received events with this name and unit id, e.g. ad_load_success for
        // one unit.
        return StubServer.received("events").stream()
                .filter(e -> name.equals(e.get("affairName")) && adId.equals(e.get("advertiseId"))).count();
    }

    @Test
    public void adConfigReachesPerSlotListsAndIsThenServedFromTheCache() {
        loadConfig();
        AdsInfoListManager lists = AdsInfoListManager.Companion.getInstance();
        // The first interstitial4SB entry comes from the server's config, and the config request
        // carried the app id.
        assertEquals("ca-app-pub-local/interstitial-1", lists.interstitial4SB().get(0).getAdsId());
        assertEquals("ravo-local-app", StubServer.received("ads").get(0).get("applianceId"));
        TestSupport.idleUntil("config_ads event", 5000, () -> CoreTest.events("config_ads") == 1);

        // Second round: clears the recorder and the in-memory list, then runs init again.
        config.clear();
        AdDefinitions.INSTANCE.setAdsInfoList(new ArrayList<>());
        loadConfig();
        // There is still only one ads request, yet the per-slot list is rebuilt with one entry, so
        // the second config comes from what the first one stored.
        assertEquals(1, StubServer.received("ads").size());
        assertEquals(1, lists.interstitial4SB().size());
    }

    @Test
    public void nativeAndInterstitialLoadsReachTheCacheAndReportLoaded() {
        loadConfig();
        load(AdCachePosition.NATIVE4DC, AdType.NATIVEAD, "LOADED NATIVE4DC NULL");
        MyNativeAd nativeAd = AdCache.INSTANCE.getCachedAd(AdCachePosition.NATIVE4DC).getNativeAd();
        // Finished and no longer loading means the load completed; the headline names unit
        // native-4.
        assertTrue(nativeAd.isFinish() && !nativeAd.isLoading());
        assertEquals("Ad native-4", nativeAd.getAdMobNativeAd().getHeadline());

        load(AdCachePosition.INTERSTITIAL4DC, AdType.INTERSTITIALAD, "LOADED INTERSTITIAL4DC NULL");
        MyInterstitialAd interstitial = AdCache.INSTANCE.getCachedAd(AdCachePosition.INTERSTITIAL4DC).getInterstitialAd();
        assertTrue(interstitial.isFinish());
        assertNotNull(interstitial.getAdMobInterstitialAd());
        assertEquals("ca-app-pub-local/interstitial-1", interstitial.getAdId());

        // a loaded, unshown ad keeps its slot
        AdLoadManager.Companion.getInstance().loadAd(AdCachePosition.INTERSTITIAL4DC, AdType.INTERSTITIALAD, app);
        TestSupport.run(300);
        // The same instance is still cached after 300 ms, so the repeat request did not replace
        // it.
        assertSame(interstitial, AdCache.INSTANCE.getCachedAd(AdCachePosition.INTERSTITIAL4DC).getInterstitialAd());
        TestSupport.idleUntil("ad events", 5000, () -> adEvents("ad_load_success", "ca-app-pub-local/interstitial-1") == 1
                && adEvents("ad_load_success", "ca-app-pub-local/native-4") == 1);
        // Exactly one ad_load for the interstitial: the repeat request sent no second load event.
        assertEquals(1, adEvents("ad_load", "ca-app-pub-local/interstitial-1"));
    }

    @Test
    public void interstitialShowIsCountedAgainstTheDailyLimit() {
        MMKV settings = MMKV.mmkvWithID("vpn_settings");
        // ad_impress_limit 1 allows one counted show.
        settings.encode("ad_impress_limit", 1);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so showAds gets a fragment that is already in
        // its activity.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "home").commitNow();
        ConnectViewModel home = new ConnectViewModel(activity, ServerConfigLoader.Companion.getInstance());
        loadConfig();
        load(AdCachePosition.INTERSTITIAL4DC, AdType.INTERSTITIALAD, "LOADED INTERSTITIAL4DC NULL");

        // No show has been counted yet, so CONNECTAD may show.
        assertTrue(AdPolicy.INSTANCE.canShowAd(AdPosition.CONNECTAD));
        home.showAds(fragment, AdPosition.CONNECTAD, false, false, false);
        TestSupport.idleUntil("closed", 5000, () -> states.contains("CLOSE INTERSTITIAL4DC CONNECTAD"));
        assertTrue(states.contains("SHOWED INTERSTITIAL4DC CONNECTAD"));
        // The shown interstitial has left its slot. CONNECTAD is now over the limit, while
        // SPLASHAD, with no show of its own, is still allowed.
        assertNull(AdCache.INSTANCE.getCachedAd(AdCachePosition.INTERSTITIAL4DC));
        assertFalse(AdPolicy.INSTANCE.canShowAd(AdPosition.CONNECTAD));
        assertTrue(AdPolicy.INSTANCE.canShowAd(AdPosition.SPLASHAD));

        states.clear();
        // Second round: a fresh ad loads but the limit stops the show, so no SHOWED arrives and
        // the cached ad stays unshown.
        load(AdCachePosition.INTERSTITIAL4DC, AdType.INTERSTITIALAD, "LOADED INTERSTITIAL4DC NULL");
        home.showAds(fragment, AdPosition.CONNECTAD, false, false, false);
        TestSupport.run(300);
        assertFalse(states.toString(), states.stream().anyMatch(s -> s.startsWith("SHOWED")));
        assertFalse(AdCache.INSTANCE.getCachedAd(AdCachePosition.INTERSTITIAL4DC).getInterstitialAd().isShowed());

        // A limit of 0 allows CONNECTAD again despite the earlier show.
        settings.encode("ad_impress_limit", 0);
        assertTrue(AdPolicy.INSTANCE.canShowAd(AdPosition.CONNECTAD));
    }

    @Test
    public void emptyUnitIdFailsAndASlotWithoutEnabledConfigReportsNone() {
        // Two config entries: one enabled with an empty unit id, and one with state 0.
        StubServer.override("ads", "{\"ment\":200,\"detail\":["
                + "{\"arrange\":4,\"adsKey\":\"\",\"state\":1,\"genre\":2},"
                + "{\"arrange\":1,\"adsKey\":\"ca-app-pub-local/off\",\"state\":0,\"genre\":1}]}");
        loadConfig();
        load(AdCachePosition.NATIVE4DC, AdType.NATIVEAD, "FAILED NATIVE4DC NULL");
        MyNativeAd failed = AdCache.INSTANCE.getCachedAd(AdCachePosition.NATIVE4DC).getNativeAd();
        // After a failure the ad stays cached, neither finished nor loading.
        assertFalse(failed.isFinish() || failed.isLoading());
        // The failure event carries an empty unit id, the slot name and a non-empty reason.
        TestSupport.idleUntil("ad_load_failed", 5000, () -> adEvents("ad_load_failed", "") == 1);
        Map<String, Object> sent = StubServer.received("events").stream()
                .filter(e -> "ad_load_failed".equals(e.get("affairName"))).findFirst().get();
        assertEquals("NATIVE4DC", sent.get("adsLocation"));
        assertFalse(((String) sent.get("defeatReason")).isEmpty());

        // A slot whose only entry has state 0 and a slot with no entry both report NONE, and the
        // interstitial slot stays empty.
        load(AdCachePosition.INTERSTITIAL4DC, AdType.INTERSTITIALAD, "NONE INTERSTITIAL4DC NULL");
        load(AdCachePosition.BANNER4NORMAL, AdType.BANNERAD, "NONE BANNER4NORMAL NULL");
        assertNull(AdCache.INSTANCE.getCachedAd(AdCachePosition.INTERSTITIAL4DC));
    }

    @Test
    public void adConfigErrorsLeaveNoSlotLists() {
        // The first init runs while the server is down, so no config arrives.
        StubServer.setDown(true);
        AdManager.Companion.getInstance(app).init();
        TestSupport.run(1000);
        StubServer.setDown(false);
        // The server comes back and answers with an empty list. The attempt made while it was down
        // is not in the received count, so a count of 1 means the second request was served.
        StubServer.override("ads", "{\"ment\":200,\"detail\":[]}");
        AdManager.Companion.getInstance(app).init();
        TestSupport.idleUntil("empty ad config", 5000, () -> StubServer.received("ads").size() == 1);
        TestSupport.run(500);
        // Neither the failure nor the empty list reported a config state or stored ad info, so the
        // native slot reports NONE.
        assertTrue(config.isEmpty());
        assertTrue(AdDefinitions.INSTANCE.getAdsInfoList().isEmpty());
        load(AdCachePosition.NATIVE4DC, AdType.NATIVEAD, "NONE NATIVE4DC NULL");
    }
}
