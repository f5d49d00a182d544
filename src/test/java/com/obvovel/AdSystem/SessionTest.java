/*
 * Tests of the Communicator's session cycle against the stub server: what the session request
 * carries, the refresh delay scheduled after success or failure, cancellation without network and
 * restart on connectivity, and refreshes held between OnStop and OnStart. Callbacks are recorded
 * as ok or failed in a concurrent list. The static helpers reach the Communicator's private
 * executor by reflection. settled checks that one task is queued, none is running and it is over a
 * second away; nextRefresh reads that delay in seconds, and runNow runs the queued task at once.
 * ModulesTest and DlcEventsTest reuse these helpers.
 */
package com.obvovel.AdSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.obvovel.Games101.HundredRenderer;
import com.obvovel.stubs.AdServer;
import com.obvovel.stubs.GameHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The game runs once here (it starts its session once per process); the branches join the ad system from a plain activity.
@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
	AdServer server;
	/**
	 * A concurrent list, since until() reads it while callbacks add to it.
	 */
	final List<String> calls = new CopyOnWriteArrayList<String>();
	final Communicator.ICommunicator listener = new Communicator.ICommunicator()
	{
		public void OnCommunicatorResponceReceived() { calls.add("ok"); }
		public void OnCommunicatorResponceReceiveFailed() { calls.add("failed"); }
		public void OnCommunicatorFacebookInviteResponceReceived(int code) { }
	};

	@After
	public void tearDown()
	{
		// Guarded because server is set only by serve().
		if (server != null)
			server.stop();
		AdSystem.GetInstance().OnDestroy();
	}

	/**
	 * Sets Refresh to 2 and expects the first request to carry the app id, device ids, language,
	 * country, operator and version code. A second session request should follow more than a
	 * second after the first answer.
	 */
	@Test
	public void sessionSendsTheDeviceRefreshesTheModulesAndAsksAgainAfterRefresh() throws Exception
	{
		serve(AdServer.SECRET).setSession(session().replace("\"Refresh\": 30", "\"Refresh\": 2"));
		GameHost host = GameHost.playing();
		assertTrue(host.waitFor(() -> HundredRenderer.OfferID == 1 && server.received().contains("GET /feature.png"), 10000));
		long answered = System.currentTimeMillis();
		String ask = server.received().get(0);
		for (String field : new String[] { "cm=ss ", "app=YOUR_APP_ID", "did=a1b2c3d4e5f60718", "aid=a1b2c3d4e5f60718", "lang=en", "cc=us", "operatorName=Host Mobile", "vcode=1" })
			assertTrue(ask, ask.contains(field));
		assertTrue(host.waitFor(() -> sessions() >= 2, 10000));
		// With Refresh at 2 s, the second request should come about 2 s later; the check only
		// requires over 1 s, which rules out an immediate retry.
		assertTrue(System.currentTimeMillis() - answered > 1000);
		host.close();
	}

	/**
	 * Each failure should schedule the next try in 60 s and an accepted answer in its Refresh. The
	 * answers are, in turn, unreachable, wrongly signed, Stamp 100 with Refresh 30 (accepted), and
	 * Stamp 1 (older, rejected).
	 */
	@Test
	public void failedAnswersAreRetriedAfterSixtySeconds() throws Exception
	{
		Communicator communicator = communicator();
		communicator.Start(); // no server: unreachable
		assertEquals(60, nextRefresh(communicator));
		serve("another secret"); // its answers fail the signature check
		runNow(communicator);
		assertEquals(60, nextRefresh(communicator));
		server.stop();
		serve(AdServer.SECRET).setSession("{\"Stamp\": 100, \"Refresh\": 30}");
		runNow(communicator);
		assertEquals(30, nextRefresh(communicator));
		server.setSession("{\"Stamp\": 1}"); // older than the one held
		runNow(communicator);
		assertEquals(60, nextRefresh(communicator));
		assertEquals("[failed, failed, ok, failed]", calls.toString());
		// Counts only the last server's requests, since server was reassigned: the accepted and
		// the stale session.
		assertEquals(2, sessions());
	}

	/**
	 * Expects Start without network to report failure, log the cancellation and queue nothing. A
	 * connectivity broadcast with the network back should start a session that succeeds.
	 */
	@Test
	public void withoutNetworkTheSessionIsCancelledAndRestartsWithConnectivity() throws Exception
	{
		serve(AdServer.SECRET);
		Activity activity = adSystem();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Communicator communicator = new Communicator(listener, new Communicator.Params("YOUR_APP_ID", AdServer.SECRET, "en"));
		communicator.Start();
		assertTrue(until(() -> calls.size() == 1));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Cancel session: No internet connection!")));
		// An empty queue: unlike a failed answer, a cancelled session schedules no retry.
		assertEquals(0, executor(communicator).getQueue().size());
		shadowOf(cm).setActiveNetworkInfo(network);
		// The broadcast is sent by hand and the main looper run to deliver it.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(until(() -> calls.size() == 2));
		assertEquals("[failed, ok]", calls.toString());
		assertEquals(1, sessions());
	}

	/**
	 * With Refresh 1, no request should go out in the 2.5 s after OnStop, and after OnStart at
	 * least two more should follow, three in total.
	 */
	@Test
	public void onStopHoldsRefreshesUntilOnStart() throws Exception
	{
		serve(AdServer.SECRET).setSession("{\"Stamp\": 1, \"Refresh\": 1}");
		communicator().Start();
		assertTrue(until(() -> calls.size() == 1));
		AdSystem.GetInstance().OnStop();
		Thread.sleep(2500);
		assertEquals(1, sessions());
		AdSystem.GetInstance().OnStart();
		assertTrue(until(() -> sessions() >= 3));
	}

	AdServer serve(String secret) throws Exception
	{
		// Port 80 with the given secret; any other secret than the Communicator's makes its
		// answers fail the signature check.
		server = new AdServer(80, new File("stubs/server"), secret);
		server.start();
		return server;
	}

	static String session() throws Exception
	{
		return new String(Files.readAllBytes(new File("stubs/server/session.json").toPath()), "UTF-8");
	}

	long sessions()
	{
		return server.received().stream().filter(r -> r.startsWith("cm=ss ")).count();
	}

	static Activity adSystem()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdSystem.CreateAdSystemInstance(activity, Device.MARKET_GOOGLE);
		return activity;
	}

	Communicator communicator()
	{
		// The ad system is joined before the Communicator is built.
		adSystem();
		return new Communicator(listener, new Communicator.Params("YOUR_APP_ID", AdServer.SECRET, "en"));
	}

	static boolean until(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 20 ms up to 500 times, about 10 s, then returns the condition's final value.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(20);
		return condition.getAsBoolean();
	}

	static ScheduledThreadPoolExecutor executor(Communicator communicator) throws Exception
	{
		Field field = Communicator.class.getDeclaredField("executor");
		field.setAccessible(true);
		return (ScheduledThreadPoolExecutor) field.get(communicator);
	}

	/** The delay (s) of the one refresh the communicator has scheduled. */
	static long nextRefresh(Communicator communicator) throws Exception
	{
		ScheduledThreadPoolExecutor executor = executor(communicator);
		assertTrue(until(() -> settled(executor)));
		// Rounded to whole seconds, so a remaining 59870 ms gives 60.
		return Math.round(delay(executor) / 1000.0);
	}

	/** The session's work is done and its next refresh waits. */
	static boolean settled(ScheduledThreadPoolExecutor executor)
	{
		// Over 1000 ms rules out a task queued to run at once.
		return executor.getQueue().size() == 1 && executor.getActiveCount() == 0 && delay(executor) > 1000;
	}

	static long delay(ScheduledThreadPoolExecutor executor)
	{
		RunnableScheduledFuture<?> next = (RunnableScheduledFuture<?>) executor.getQueue().peek();
		// 0 when nothing is queued, which settled does not accept.
		return next == null ? 0 : next.getDelay(TimeUnit.MILLISECONDS);
	}

	/** Brings the scheduled refresh forward to now. */
	static void runNow(Communicator communicator) throws Exception
	{
		ScheduledThreadPoolExecutor executor = executor(communicator);
		// Takes the queued refresh out of the schedule and passes it to execute, which runs it
		// without its delay.
		Runnable next = executor.getQueue().peek();
		executor.remove(next);
		executor.execute(next);
	}
}
