/*
 * Robolectric tests of how the game uses each ad module: banners, interstitials, offer walls and
 * points, rewards, offers and the third-party SDK sessions. Every test starts its own stub server.
 * play() resets static fields by reflection so the game starts as a new process would, then waits
 * until the communicator's executor has settled on its next refresh. refresh() pulls that refresh
 * forward with SessionTest's helpers, and stop() takes the activity through pause, stop and
 * destroy before closing the host and the server.
 */
package com.obvovel.AdSystem;

import static com.obvovel.AdSystem.SessionTest.executor;
import static com.obvovel.AdSystem.SessionTest.runNow;
import static com.obvovel.AdSystem.SessionTest.session;
import static com.obvovel.AdSystem.SessionTest.settled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.inmobi.monetization.IMBanner;
import com.millennialmedia.android.MMAdView;
import com.obvovel.AdProviders.AdObvovel;
import com.obvovel.Games101.HundredAdSystem;
import com.obvovel.Games101.HundredRenderer;
import com.obvovel.stubs.AdServer;
import com.obvovel.stubs.GameHost;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Each test runs the game as a new process would: play() resets the statics a process starts with (HundredAdSystem
// starts the session once per process, AdObvovel keeps its first listener).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class ModulesTest
{
	AdServer server;
	/**
	 * Set by play(); stop() uses it, so every test has to call play first.
	 */
	GameHost host;
	Communicator communicator;
	ScheduledThreadPoolExecutor executor;

	@Before
	public void startServer() throws Exception
	{
		server = new AdServer(80, new File("stubs/server"), AdServer.SECRET);
		server.start();
	}

	@After
	public void stop()
	{
		host.controller.pause().stop().destroy();
		host.close();
		server.stop();
	}

	/**
	 * Expects the banner strip to be hidden during a game and, back in the menu, to show an InMobi
	 * banner. An unknown provider name should give a Millennial view, and a session arriving
	 * during a game should leave no child of the strip visible.
	 */
	@Test
	public void menuShowsTheFirstLoadedBannerAndAGameHidesIt() throws Exception
	{
		play(session()); // "Banner": "INMOBI, MILLENNIAL"
		LinearLayout strip = AdSystem.GetInstance().GetBannersLayout();
		// The same tap playOneGame uses to start a game.
		host.tap(640, 300);
		host.frames(3);
		assertEquals(View.GONE, strip.getVisibility());
		host.back();
		host.frames(2);
		host.back();
		host.frames(2); // in the menu: shown and refreshed at once
		// shown() returns the strip itself when more than one child is visible, so this also
		// checks that only one banner shows.
		assertTrue(host.waitFor(() -> shown(strip) instanceof IMBanner, 5000));
		assertEquals(View.VISIBLE, strip.getVisibility());

		server.setSession(session().replace("INMOBI, MILLENNIAL", "NEWCOMER"));
		refresh(); // an unknown name falls back to Millennial
		assertTrue(host.waitFor(() -> shown(strip) instanceof LinearLayout, 5000));
		// The Millennial banner comes wrapped in a LinearLayout whose first child is the MMAdView.
		assertTrue(((LinearLayout) shown(strip)).getChildAt(0) instanceof MMAdView);
		host.tap(640, 300);
		host.frames(3);
		refresh(); // a session during the game shows no banner in the hidden strip
		assertNull(shown(strip));
		host.back();
		host.frames(2);
		host.back();
		host.frames(2);
	}

	/**
	 * Expects the Chartboost interstitial after the first and the fifth game; logs() counts every
	 * matching entry so far, so each appended digit is a running total: 1 after game one, still 1
	 * through game four, and 2 after game five.
	 */
	@Test
	public void interstitialFromChartboostShowsAtTheFirstAndFifthGameEnd() throws Exception
	{
		play(session()); // "Feature": "CHARTBOOST"
		StringBuilder shown = new StringBuilder();
		for (int game = 1; game <= 5; game++)
		{
			ObvovelInterstitialTest.playOneGame(host);
			shown.append(logs("interstitial shown: Default"));
		}
		assertEquals("11112", shown.toString());

		server.setSession(session().replace("\"Feature\": \"CHARTBOOST\"", "\"Feature\": \"TAPJOY\""));
		refresh(); // HundredAdSystem gives Interstitials no Tapjoy keys
		// Exactly one log entry reports the missing Tapjoy instance for Interstitials.
		assertEquals(1, logs("System received request for Interstitials from provider: TAPJOY, but there is no instance of this provider"));
	}

	@Test
	public void freePointsOpensTheOfferWallAndTheTapjoyBalanceReachesThePoints() throws Exception
	{
		// Read as a base, since the engine's total need not start at zero.
		int points = HundredRenderer.nativeGetTotalPoints();
		// Tapjoy points awarded before start are expected to be added to the engine's points.
		TapjoyConnect.awardTapPoints(500);
		play(session()); // "Offerwall": "TAPJOY"
		assertTrue(points(points + 500)); // spent on start
		TapjoyConnect.awardTapPoints(300);
		refresh();
		assertTrue(points(points + 800));
		host.tap(200, 680); // free points
		host.frames(2);
		// The Tapjoy offer wall is expected to log view 0 shown once.
		assertEquals(1, logs("view 0 shown"));

		server.setSession(session().replace("\"Offerwall\": \"TAPJOY\"", "\"Offerwall\": \"SPONSORPAY\""));
		refresh();
		host.tap(200, 680);
		host.frames(2);
		// With SponsorPay chosen, the same tap starts an activity with SponsorPay's offer wall
		// action.
		assertEquals(SponsorPayPublisher.ACTION_OFFER_WALL, shadowOf(host.activity).getNextStartedActivity().getAction());
	}

	@Test
	public void rewardsReachTheEnginesPointsFollowedByOneSpendRequest() throws Exception
	{
		int points = HundredRenderer.nativeGetTotalPoints();
		// Two rewards, 250 points and 100 FB, are expected to add 350 to the engine total and be
		// acknowledged by exactly one session request carrying spend=1 and spendfb=1.
		play(session().replace("\"rewards\": []", "\"rewards\": [{\"name\": \"points\", \"count\": 250, \"type\": 0}, {\"name\": \"FB\", \"count\": 100, \"type\": 0}]"));
		assertTrue(points(points + 350));
		// Counts every request containing spend=, so a repeated acknowledgement would fail here.
		assertEquals(1, server.received().stream().filter(r -> r.contains(" spend=")).count());
		assertTrue(server.received().stream().anyMatch(r -> r.startsWith("cm=ss ") && r.contains(" spend=1") && r.contains(" spendfb=1")));
	}

	@Test
	public void offerReachesTheEngineAndOfferThreeSwitchesPurchasesToTheOfferCatalog() throws Exception
	{
		// The session's OfferID reaches HundredRenderer.OfferID; with 3, the purchase tap at (360,
		// 680) should use the 101hd_tier1_offer SKU.
		play(session().replace("\"OfferID\": 1", "\"OfferID\": 3"));
		assertEquals(3, HundredRenderer.OfferID);
		host.tap(360, 680); // buy 1
		host.frames(2);
		assertEquals(1, logs(" sku: 101hd_tier1_offer"));
	}

	@Test
	public void sponsorPayStartsOnceAndFlurrySessionsFollowTheActivity() throws Exception
	{
		// The Flurry session count should rise by one on start, drop on pause and rise again on
		// resume, while SponsorPay.startCount rises only once.
		int sessions = FlurryAgent.getActiveSessions();
		int starts = SponsorPay.startCount;
		play(session());
		assertEquals(sessions + 1, FlurryAgent.getActiveSessions());
		host.pause();
		assertEquals(sessions, FlurryAgent.getActiveSessions());
		host.resume();
		assertEquals(sessions + 1, FlurryAgent.getActiveSessions());
		assertEquals(starts + 1, SponsorPay.startCount);
	}

	/** The game from its start with this session, as a new process: it starts its ad session once. */
	void play(String session) throws Exception
	{
		server.setSession(session);
		// Clears the state a fresh process starts with: HundredAdSystem's started flag and
		// AdObvovel's instance and reference count, so the game starts a session and registers its
		// listener anew.
		reset(HundredAdSystem.class, "communicator_started", false);
		reset(AdObvovel.class, "instance", null);
		reset(AdObvovel.class, "refCount", 0);
		host = GameHost.playing();
		communicator = host.activity.adSystem.GetCommunicator();
		executor = executor(communicator);
		// Waits up to 10 s until the first session's work is done and a single refresh is queued.
		assertTrue(host.waitFor(() -> settled(executor), 10000));
	}

	static void reset(Class<?> c, String name, Object value) throws Exception
	{
		// The field is static, so set takes null as its object.
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The next session asked now, and its answer taken in. */
	void refresh() throws Exception
	{
		// Runs the queued refresh at once, then waits for it to settle again.
		runNow(communicator);
		assertTrue(host.waitFor(() -> settled(executor), 10000));
	}


	/** Frames until the engine's points reach total. */
	boolean points(int total) throws Exception
	{
		// Draws up to 50 frames, stopping as soon as the total matches.
		for (int i = 0; i < 50 && HundredRenderer.nativeGetTotalPoints() != total; i++)
			host.frames(1);
		return HundredRenderer.nativeGetTotalPoints() == total;
	}

	static long logs(String message)
	{
		// Counts entries whose message equals message exactly, so callers see a running total for
		// the test.
		return ShadowLog.getLogs().stream().filter(l -> l.msg.equals(message)).count();
	}

	static View shown(LinearLayout strip)
	{
		// Ends as the one visible child, the strip when several children are visible, or null when
		// none is.
		View shown = null;
		for (int i = 0; i < strip.getChildCount(); i++)
			if (strip.getChildAt(i).getVisibility() == View.VISIBLE)
				shown = shown == null ? strip.getChildAt(i) : strip;
		return shown;
	}
}
