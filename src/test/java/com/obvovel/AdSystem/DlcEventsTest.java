/*
 * Robolectric tests of downloadable content, event counting and the custom interstitial built from
 * zipped ad packages, each run against a stub ad server on port 80 that serves files from a
 * folder. startServer gives every test a fresh server, and stopServer stops it and calls OnDestroy
 * on the AdSystem singleton so the next test can join again. The DLC and event tests join the ad
 * system from a plain activity through ObvovelInterstitialTest's helpers. They record listener
 * callbacks in a Calls queue and read them back in order with next(). The custom interstitial test
 * runs the whole game once through GameHost, and showCustom and button find the custom view and
 * its buttons in the activity's layout.
 */
package com.obvovel.AdSystem;

import static com.obvovel.AdSystem.ObvovelInterstitialTest.PARAMS;
import static com.obvovel.AdSystem.ObvovelInterstitialTest.adSystem;
import static com.obvovel.AdSystem.ObvovelInterstitialTest.find;
import static com.obvovel.AdSystem.ObvovelInterstitialTest.logged;
import static com.obvovel.AdSystem.ObvovelInterstitialTest.session;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.obvovel.AdSystem.ObvovelInterstitialTest.Calls;
import com.obvovel.Games101HD.R;
import com.obvovel.stubs.AdServer;
import com.obvovel.stubs.GameHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The custom interstitial is here as this class's one run of the game (see ObvovelInterstitialTest).
@RunWith(RobolectricTestRunner.class)
public class DlcEventsTest
{
	/**
	 * Holds the per-test copy of the server folder that the custom interstitial test edits, so the
	 * files under stubs/server are left as they are.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Replaced inside customInterstitialIsBuiltFromTheSessionPackage, so stopServer stops
	 * whichever server is serving at that moment.
	 */
	private AdServer server;

	@Before
	public void startServer() throws Exception
	{
		// Signs with AdServer.SECRET, the same secret as ObvovelInterstitialTest.PARAMS, so
		// communicators built with PARAMS can accept its answers.
		server = new AdServer(80, new File("stubs/server"), AdServer.SECRET);
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop();
		// Drops the AdSystem singleton as an activity's onDestroy would, so the next test creates
		// or starts its own.
		AdSystem.GetInstance().OnDestroy();
	}

	/**
	 * Expects adpkg.zip and the English adpkg_en.zip to be fetched and unpacked under the external
	 * cache, then shows, hides and clicks through the custom view. After a switch to German it
	 * expects the base texts first, then the German package once adpkg_de.zip appears on the
	 * server, with each package fetched once.
	 */
	@Test
	public void customInterstitialIsBuiltFromTheSessionPackage() throws Exception
	{
		// served from a copy that lacks the German package at first
		Path dir = temp.getRoot().toPath();
		// Only these four files are copied, so a request for adpkg_de.zip cannot succeed until the
		// test writes one into the folder.
		for (String name : new String[] { "session.json", "feature.png", "adpkg.zip", "adpkg_en.zip" })
			Files.copy(Paths.get("stubs/server", name), dir.resolve(name));
		server.stop();
		// Restarted on the copy with the same port and secret.
		server = new AdServer(80, dir.toFile(), AdServer.SECRET);
		server.start();
		GameHost host = GameHost.playing();
		// Waits up to 20 s for the log of the custom package being reloaded before looking in the
		// cache.
		assertTrue(host.waitFor(() -> logged("OnObvovelInterstitialCustomReloaded"), 20000));
		// Packages are expected unpacked under ObvovelInterstitials/adpkg, the base package in
		// base/ and the language package in en/.
		File cache = new File(host.activity.getExternalCacheDir(), "ObvovelInterstitials/adpkg");
		assertTrue(new File(cache, "base/button.png").exists());
		assertTrue(new File(cache, "en/ad.json").exists());

		ObvovelInterstitial own = host.activity.adSystem.GetObvovelInterstitial();
		ViewGroup frame = showCustom(host, own);
		assertNotNull(find(frame, "A new game to play")); // the English package's words over the base's
		assertNotNull(find(frame, "More games"));
		// A second ShowCustom while the view is up returns false.
		assertFalse(own.ShowCustom());
		own.HideCustom();
		// Lets 400 ms pass so the hiding finishes before the frame is checked for removal from its
		// parent.
		host.wait(Duration.ofMillis(400));
		assertNull(frame.getParent());
		// Each click needs a freshly shown frame, since a button press removes it; buttons are
		// counted in layout order, so 0 is Install.
		button(frame = showCustom(host, own), 0).performClick(); // Install
		host.idle();
		assertEquals("market://details?id=com.example.newgame", shadowOf(host.activity).getNextStartedActivity().getDataString());
		assertNull(frame.getParent());
		button(frame = showCustom(host, own), 1).performClick(); // Link
		host.idle();
		assertEquals("http://server1.example/", shadowOf(host.activity).getNextStartedActivity().getDataString());
		button(frame = showCustom(host, own), 2).performClick(); // Close
		host.wait(Duration.ofMillis(400));
		assertNull(frame.getParent());
		assertTrue(logged("OnObvovelInterstitialCustomClose(1)"));

		Communicator communicator = host.activity.adSystem.GetCommunicator();
		// Switching to German asks for adpkg_de.zip, which the copied folder lacks, so the base
		// texts show.
		communicator.SetLanguage("de");
		assertNotNull(find(showCustom(host, own), "Ein neues Spiel (base)")); // no German package to be had yet
		// Rebuilds the German package from stubs/server without the Click entry of the seventh
		// child of the first element, the close button, and writes it into the served folder.
		JSONObject ad; // the German package, its close button with no Click state
		try (ZipFile de = new ZipFile("stubs/server/adpkg_de.zip"))
		{
			ad = new JSONObject(new String(de.getInputStream(de.getEntry("ad.json")).readAllBytes(), "UTF-8"));
		}
		ad.getJSONArray("Elements").getJSONObject(0).getJSONArray("Children").getJSONObject(6).remove("Click");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("adpkg_de.zip"))))
		{
			zip.putNextEntry(new ZipEntry("ad.json"));
			zip.write(ad.toString().getBytes("UTF-8"));
		}
		// Setting the same language again retries the download now that the file exists.
		communicator.SetLanguage("de");
		assertNotNull(find(showCustom(host, own), "Ein neues Spiel"));
		// Expects one recorded GET each for adpkg.zip and adpkg_de.zip over the whole run.
		assertEquals(1, Collections.frequency(server.received(), "GET /adpkg.zip"));
		assertEquals(1, Collections.frequency(server.received(), "GET /adpkg_de.zip"));
	}

	/**
	 * Expects the DLC list to be fetched with the session and file sizes read from it. A download
	 * should fall back from an unreachable first DLC server to the next one, report start,
	 * progress and completion under one id, and later answer up to date or fail when cancelled.
	 */
	@Test
	public void dlcListsAndDownloadsFilesFromTheNextServer() throws Exception
	{
		adSystem();
		// Port 1 on localhost takes no connections, so this source fails; it is Base64-encoded
		// like the session's DLC entries.
		String unreachable = Base64.encode("http://127.0.0.1:1/".getBytes());
		// Turns "DLC1": x into "DLC1": unreachable, "DLC2": x, so the stub's own source moves to
		// second place.
		server.setSession(session().replace("\"DLC1\"", "\"DLC1\": \"" + unreachable + "\", \"DLC2\""));
		Calls calls = new Calls();
		Communicator communicator = new Communicator(calls, PARAMS);
		DLC dlc = new DLC(communicator, calls, new DLC.Params("1"));
		communicator.Start();
		assertEquals("list", calls.next());
		assertEquals("session", calls.next());
		assertTrue(dlc.DlcFileExists("level1.dat"));
		assertFalse(dlc.DlcFileExists("level2.dat"));
		// level2.dat is not in the list, so it does not exist and its size is -1.
		assertEquals(2800, dlc.DlcFileSize("level1.dat"));
		assertEquals(-1, dlc.DlcFileSize("level2.dat"));

		// The returned id is carried by every later callback for this download.
		int id = dlc.UpdateDlcFile("level1.dat", false);
		assertEquals("start " + id + " 2800", calls.next());
		String call, progress = null;
		// Progress may be reported any number of times; only the last is kept, and it must cover
		// all 2800 bytes.
		while ((call = calls.next()).startsWith("progress "))
			progress = call;
		assertEquals("progress " + id + " 2800/2800", progress);
		File file = new File(DLC.GetPathToDlcFolder(), "level1.dat");
		// Completion reports the file's path under DLC.GetPathToDlcFolder().
		assertEquals("complete " + id + " " + file, call);
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/dlc/level1.dat")), Files.readAllBytes(file.toPath()));
		// The failed first source is logged with the file's full URL on it.
		assertTrue(logged("Download(level1.dat) failed form source: http://127.0.0.1:1/dlc/level1.dat"));

		// A second update of the unchanged file reports up to date with the same id and no start.
		dlc.UpdateDlcFile("level1.dat", false);
		assertEquals("up to date " + id, calls.next());
		dlc.DlcFileUpToDate("level1.dat");
		assertEquals("is up to date " + id + " true", calls.next());
		// Calls cancels the download from inside OnDlcFileUpdateStart, so this update starts and
		// then fails with the same id.
		calls.cancelOnStart = dlc;
		dlc.UpdateDlcFile("level1.dat", true);
		assertEquals("start " + id + " 2800", calls.next());
		assertEquals("failed " + id, calls.next());
	}

	/**
	 * Expects a list request made while the server is down to leave no files, and the next Refresh
	 * with the same session to ask for the list again.
	 */
	@Test
	public void dlcListThatGetsNoAnswerIsAskedForWithTheNextSession() throws Exception
	{
		adSystem();
		Calls calls = new Calls();
		DLC dlc = new DLC(new Communicator(calls, PARAMS), calls, new DLC.Params("1"));
		JSONObject session = new JSONObject(session());
		server.stop();
		dlc.Refresh(session);
		assertFalse(dlc.DlcFileExists("level1.dat"));
		server.start();
		dlc.Refresh(session);
		assertEquals("list", calls.next());
		assertTrue(dlc.DlcFileExists("level1.dat"));
	}

	/**
	 * Expects Flurry events to reach the agent directly. Obvovel event counts should be summed per
	 * id, stored in preferences, kept through a failed session, and sent with the store locale by
	 * the next good session, which clears them.
	 */
	@Test
	public void obvovelEventsGoWithTheNextGoodSession() throws Exception
	{
		Activity activity = adSystem();
		Calls calls = new Calls();
		Communicator communicator = new Communicator(calls, PARAMS);
		Events.Params params = new Events.Params();
		params.flurryApiKey = "YOUR_FLURRY_API_KEY";
		Events events = new Events(communicator, params);
		events.SendEventForFlurry("level done");
		assertTrue(FlurryAgent.getLoggedEvents().contains("level done"));

		events.SetStoreLocale("US");
		events.SendEventForObvovel(3, 1);
		events.SendEventForObvovel(3, 2);
		events.SendEventForObvovel(5, 1);
		// Id 3 was sent with 1 and then 2, giving 3; id 5 once with 1.
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>(Map.of(3, 3, 5, 1));
		assertEquals(counts, events.GetEventsForObvovel());
		// The counts are expected to be stored in the activity's private preferences under
		// AdSystem_Events.
		assertNotNull(activity.getPreferences(Context.MODE_PRIVATE).getString("AdSystem_Events", null));
		server.stop();
		communicator.Start();
		assertEquals("session failed", calls.next());
		// A failed session keeps the counts.
		assertEquals(counts, events.GetEventsForObvovel());

		server.start();
		AdSystem.GetInstance().OnStop();
		AdSystem.GetInstance().OnStart(); // the game's return asks for the session again
		assertEquals("session", calls.next());
		// The first recorded request must carry sc=US and the counts as comma-separated id:count
		// pairs, 3:3 and 5:1.
		assertTrue(server.received().get(0).matches("cm=ss .* sc=US( .*|$)"));
		assertTrue(server.received().get(0).matches("cm=ss .* events=3:3,5:1( .*|$)"));
		assertEquals(Collections.emptyMap(), events.GetEventsForObvovel());
	}

	/**
	 * Shows the custom view, runs pending work, and returns the last child of R.id.relative, where
	 * the view is expected on top.
	 */
	private static ViewGroup showCustom(GameHost host, ObvovelInterstitial own) throws Exception
	{
		assertTrue(own.ShowCustom());
		host.idle();
		ViewGroup root = host.activity.findViewById(R.id.relative);
		return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
	}

	/** The n-th button of the custom view (its buttons are its container's children that are android Buttons). */
	private static View button(ViewGroup frame, int n)
	{
		// n-- == 0 is evaluated only for Buttons, so n = 1 skips the first Button and returns the
		// second; the result is null when there are fewer.
		ViewGroup container = (ViewGroup) frame.getChildAt(0);
		for (int i = 0; i < container.getChildCount(); i++)
			if (container.getChildAt(i) instanceof android.widget.Button && n-- == 0)
				return container.getChildAt(i);
		return null;
	}
}
