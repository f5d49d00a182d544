/*
 * Tests of Obvovel's own interstitial as the running game shows it, Facebook invites and error
 * reports sent through a Communicator, and install referrer broadcasts reaching the Tapjoy and
 * SponsorPay receivers. Each test gets its own stub server, and stopServer calls OnDestroy on the
 * ad system, ignoring the AssertionError raised in a test that joined none. The static helpers
 * PARAMS, adSystem, session, logged, find, playOneGame and Calls are shared with the other test
 * classes. Calls turns every Communicator and DLC callback into a string in a blocking queue, so
 * tests read the callbacks in the order they arrived.
 */
package com.obvovel.AdSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovel.Games101HD.R;
import com.obvovel.stubs.AdServer;
import com.obvovel.stubs.GameHost;
import com.sponsorpay.sdk.android.advertiser.InstallReferrerReceiver;
import com.tapjoy.TapjoyReferralTracker;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

// Each class runs the game at most once (its JVM is its process: the game starts its ad session once, and AdObvovel
// keeps its first listener), the other tests join the ad system from a plain activity as any game would.
@RunWith(RobolectricTestRunner.class)
public class ObvovelInterstitialTest
{
	/**
	 * App id, the stub server's secret and English; used by the tests that build their own
	 * Communicator.
	 */
	static final Communicator.Params PARAMS = new Communicator.Params("YOUR_APP_ID", AdServer.SECRET, "en");
	AdServer server;

	@Before
	public void startServer() throws Exception
	{
		server = new AdServer(80, new File("stubs/server"), AdServer.SECRET);
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop();
		try
		{
			AdSystem.GetInstance().OnDestroy(); // as the activity's onDestroy, so the next test joins afresh
		}
		catch (AssertionError noAdSystem)
		{
		}
	}

	/**
	 * Expects the feature image to be fetched, no ad after the first game and the ad after the
	 * second. It then checks Close, Install without network, Install opening the store, Install
	 * when no activity takes the link, removal by a new session while the ad shows, and a picture
	 * file that holds no image.
	 */
	@Test
	public void ownInterstitialShowsAtSecondGameEnd() throws Exception
	{
		GameHost host = GameHost.playing();
		assertTrue(host.waitFor(() -> logged("OnObvovelInterstitialLoaded"), 20000));
		assertTrue(server.received().contains("GET /feature.png"));
		ViewGroup root = host.activity.findViewById(R.id.relative);
		playOneGame(host);
		assertNull(find(root, "Install"));
		playOneGame(host);
		// Install sits three levels below the ad's root view, whose first child is the image.
		ViewGroup ad = (ViewGroup) find(root, "Install").getParent().getParent().getParent();
		assertNotNull(((ImageView) ad.getChildAt(0)).getDrawable());
		assertNotNull(find(ad, "A new game to play"));

		find(ad, "Close").performClick();
		host.idle();
		assertNull(find(root, "Install"));
		ObvovelInterstitial own = host.activity.adSystem.GetObvovelInterstitial();
		assertTrue(own.Show());
		host.idle();
		ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, Install is expected to log OnObvovelInterstitialButtonWithError
		// and start no activity.
		shadowOf(cm).setActiveNetworkInfo(null);
		find(root, "Install").performClick();
		host.idle();
		assertTrue(logged("OnObvovelInterstitialButtonWithError(0, 0)"));
		assertNull(shadowOf(host.activity).getNextStartedActivity());
		shadowOf(cm).setActiveNetworkInfo(network);
		find(root, "Install").performClick();
		host.idle();
		assertEquals("market://details?id=com.example.newgame", shadowOf(host.activity).getNextStartedActivity().getDataString());
		assertNull(find(root, "Install"));
		assertTrue(own.Show());
		host.idle();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes the link
		find(root, "Install").performClick();
		host.idle();
		// The ad closes even though nothing took the link.
		assertNull(find(root, "Install"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		assertTrue(own.Show()); // and shows while the next session removes it
		host.idle();
		// FeatureID 0 in the next session is expected to remove the interstitial, while the view
		// already on screen stays until Close is pressed.
		server.setSession(session().replace("\"FeatureID\": 1", "\"FeatureID\": 0"));
		host.pause();
		host.resume(); // the game asks for a new session on its return
		assertTrue(host.waitFor(() -> logged("OnObvovelInterstitialRemoved"), 10000));
		assertFalse(own.Show());
		find(root, "Close").performClick();
		host.idle();
		assertNull(find(root, "Install"));

		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device, no picture from other data
		// FeatureID 2 points the picture at a zip file, so loading fails with a log and Show
		// returns false.
		server.setSession(session().replace("\"FeatureID\": 1", "\"FeatureID\": 2").replace("feature.png", "adpkg_en.zip"));
		host.pause();
		host.resume();
		assertTrue(host.waitFor(() -> logged("Unable to load image: not an image"), 10000));
		assertFalse(own.Show());
	}

	/**
	 * Expects an invite without a Facebook ID to be refused with a log. The next invites should
	 * answer OK, already invited and self, and three invite requests should reach the server. An
	 * error report should go out as cm=err with its msg, and an invite with the server down should
	 * answer unknown error.
	 */
	@Test
	public void facebookInvitesAnswerWithTheirStatusAndErrorsAreReported() throws Exception
	{
		adSystem();
		Calls calls = new Calls();
		Communicator communicator = new Communicator(calls, PARAMS);
		communicator.InviteFacebookFriend("friend", 1);
		assertTrue(logged("Cannot invite friend. Set your facebook ID first by calling Communicators::SetFacebookID(String ID) method"));
		communicator.SetFacebookID("me");
		communicator.InviteFacebookFriend("friend", 1);
		assertEquals("invite " + Communicator.STATUS_OK, calls.next());
		communicator.InviteFacebookFriend("friend", 1);
		assertEquals("invite " + Communicator.STATUS_ALREADY_INVITED, calls.next());
		communicator.InviteFacebookFriend("me", 1);
		assertEquals("invite " + Communicator.STATUS_SELF, calls.next());
		assertEquals(3, server.received().stream().filter(r -> r.startsWith("cm=invite ")).count());

		communicator.ReportError("level 7 would not load");
		// The three invites come first, so the error report is the fourth recorded request.
		assertTrue(server.received().get(3).matches("cm=err .*msg=level 7 would not load.*"));
		server.stop();
		communicator.InviteFacebookFriend("other", 1);
		assertEquals("invite " + Communicator.STATUS_UNKNOWN_ERROR, calls.next());
	}

	@Test
	public void installReferrerReachesTapjoyAndSponsorPay()
	{
		// The Play Store install referrer broadcast; both receivers are expected to record its
		// referrer extra.
		Intent install = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");
		RuntimeEnvironment.getApplication().sendBroadcast(install);
		// Runs the main looper so the broadcast is delivered before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=test", TapjoyReferralTracker.lastReferrer);
		assertEquals("utm_source=test", InstallReferrerReceiver.lastReferrer);
	}

	static void playOneGame(GameHost host) throws Exception
	{
		// One game: a tap to start, two backs to return to the menu, and frames drawn after each
		// step so the game reacts.
		host.tap(640, 300);
		host.frames(3);
		host.back();
		host.frames(2);
		host.back();
		host.frames(3);
	}

	/** The ad system joined from a plain activity, with the phone state it reads. */
	static Activity adSystem()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdSystem.CreateAdSystemInstance(activity, Device.MARKET_GOOGLE);
		return activity;
	}

	static String session() throws Exception
	{
		// The stub server's default session, read fresh so tests can edit it with replace and hand
		// it to setSession.
		return new String(Files.readAllBytes(new File("stubs/server/session.json").toPath()), "UTF-8");
	}

	static boolean logged(String message)
	{
		return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals(message));
	}

	/** The view under root showing text, or null. */
	static TextView find(View root, String text)
	{
		// Depth first: root is checked before its children, and the first match in child order is
		// returned.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
			return (TextView) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
		{
			TextView found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** What the communicator and a DLC report, in order. */
	static class Calls implements Communicator.ICommunicator, DLC.IDLC
	{
		/**
		 * next() waits up to 10 s and returns null if nothing arrives, so a missing callback fails
		 * the caller's assertEquals instead of hanging.
		 */
		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
		/**
		 * When set, each download is cancelled from inside its own start callback.
		 */
		DLC cancelOnStart;

		String next() throws InterruptedException
		{
			return calls.poll(10, TimeUnit.SECONDS);
		}

		public void OnCommunicatorResponceReceived() { calls.add("session"); }
		public void OnCommunicatorResponceReceiveFailed() { calls.add("session failed"); }
		public void OnCommunicatorFacebookInviteResponceReceived(int code) { calls.add("invite " + code); }
		public void OnDlcListUpdated() { calls.add("list"); }
		public void OnDlcFileUpdateProgress(int id, long bytes, long size) { calls.add("progress " + id + " " + bytes + "/" + size); }
		public void OnDlcFileUpdateComplete(int id, String path) { calls.add("complete " + id + " " + path); }
		public void OnDlcFileUpdateFailed(int id) { calls.add("failed " + id); }
		public void OnDlcFileUpdateUpToDate(int id) { calls.add("up to date " + id); }
		public void OnDlcIsFileUpToDate(int id, boolean upToDate) { calls.add("is up to date " + id + " " + upToDate); }

		public void OnDlcFileUpdateStart(int id, long size)
		{
			calls.add("start " + id + " " + size);
			if (cancelOnStart != null)
				cancelOnStart.CancelDlcUpdate(id);
		}
	}
}
