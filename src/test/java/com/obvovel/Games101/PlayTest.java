/*
 * Drives the game through GameHost with touches, menu buttons, keys, sound commands, the
 * accelerometer, the lock screen and the miss-you alarms. It reads the engine's state back through
 * HundredRenderer's native getters. The tests share one process, and with it the statics of
 * Hundred and HundredRenderer, so freshProcess resets them before each test and end() tears the
 * activity down after. A touch reaches the engine on the GL thread, which moves only when a test
 * calls host.frames, so most checks follow a frame.
 */
package com.obvovel.Games101;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.obvovel.stubs.ExpansionFiles;
import com.obvovel.stubs.GameHost;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PlayTest
{
	/**
	 * Each test must assign this, because end() dereferences it.
	 */
	private GameHost host;

	@Before
	public void freshProcess()
	{
		// what a new process starts with (the tests here share one)
		Hundred.splash_screen_visible = true;
		Hundred.hide_after_destroy = false;
		// Each static read on start is set back, and the sound manager and file handles are
		// cleared so that a start never reuses those of an earlier test.
		Hundred.sensor_handler = new SensorHandler();
		HundredRenderer.m_cSoundManager = null;
		HundredRenderer.m_expansion_file = HundredRenderer.m_patch_file = null;
		HundredRenderer.nativeLaunchMenu();
	}

	// The device ends the activity, so the next test's Hundred starts clean (the ad system keeps its views)
	@After
	public void end()
	{
		host.controller.pause().stop().destroy();
		host.close();
	}

	private static Object field(Object o, String name) throws Exception
	{
		// getDeclaredField searches only o's own class, not its superclasses, so the field must be
		// declared there.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static <T> T service(String name)
	{
		// An unchecked cast to whatever type the caller assigns; a wrong type fails with
		// ClassCastException at the assignment.
		return (T) RuntimeEnvironment.getApplication().getSystemService(name);
	}

	/**
	 * Like GameHost.playing, but without its two extra frames, so the splash still shows when it
	 * returns.
	 */
	private static GameHost validated() throws Exception
	{
		ExpansionFiles.lay(RuntimeEnvironment.getApplication());
		GameHost host = new GameHost();
		// waitFor returns false after 10 seconds; the result is ignored here, and later assertions
		// catch a timeout.
		host.waitFor(() -> !Hundred.game_loop_is_suspended, 10000);
		return host;
	}

	// Puts in the view's renderer's place one that notes each touch and connection state it gets
	private List<String> record()
	{
		List<String> seen = new ArrayList<>();
		// Only these two methods are overridden, and everything else behaves as in
		// HundredRenderer. host.renderer still points at the original, which a test can put back.
		host.activity.mHundredView.m_cRenderer = new HundredRenderer(host.activity, 1280, null, host.activity)
		{
			@Override
			public void processTouch(int action, float x, float y, int id)
			{
				// Each entry reads "action x,y pointerId", with coordinates truncated to int, to
				// match the asserted strings.
				seen.add(action + " " + (int) x + "," + (int) y + " " + id);
			}

			@Override
			public void SetConnection(boolean connected)
			{
				seen.add("connection " + connected);
			}
		};
		return seen;
	}

	// A touch with pointers 0, 1, ... at the given x, y pairs
	private void touch(int action, float... xy)
	{
		// An odd trailing value is dropped by the integer division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Calls the view's onTouchEvent directly, bypassing the window dispatch that GameHost.tap
		// uses. Both event times are 0, and for POINTER_DOWN and POINTER_UP the pointer index is
		// taken from the action's index bits.
		host.activity.mHundredView.onTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static Intent open(Notification n) throws Exception
	{
		// Sends the notification's PendingIntent and returns the activity it started, or null if
		// it started none.
		n.contentIntent.send();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aTapReachesTheEngineOnTheNextFrameInTheLetterboxedSpace() throws Exception
	{
		host = validated();
		host.tap(640, 300);	// the splash still shows
		host.frames(2);
		// A tap while the splash shows starts no game.
		assertFalse(HundredRenderer.nativeGetInGame());

		List<Object> viewport = new ArrayList<>();
		// A GL10 proxy that records only glViewport's arguments and returns null for every other
		// call.
		host.renderer.onSurfaceChanged((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
			if (m.getName().equals("glViewport"))
				viewport.addAll(Arrays.asList(a));
			return null;
		}), 1280, 720);
		// A 1280x720 surface gets a 4:3 area 720*4/3 = 960 wide, centred with (1280-960)/2 = 160
		// on each side.
		assertEquals(Arrays.asList(160, 0, 960, 720), viewport);

		host.tap(640, 300);	// 512,448 in the 1024x768 space: game 1 + 512 / 128
		// The touch alone changes nothing; the engine acts on the following frame.
		assertFalse(HundredRenderer.nativeGetInGame());
		host.frames(1);
		assertEquals(5, HundredRenderer.nativeGetCurrentGame());
	}

	@Test
	public void onlyPointersZeroAndOneCountAndRepeatsAreDropped() throws Exception
	{
		host = GameHost.playing();
		List<String> seen = record();
		// A touch while the splash flag is set is dropped entirely.
		Hundred.splash_screen_visible = true;
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		Hundred.splash_screen_visible = false;
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		// The identical second DOWN, and the MOVE to the same point, add nothing, so exact repeats
		// are dropped.
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 10, 10);
		// Pointer index 1 is carried in the action's index bits. The engine receives it as action
		// 0 for pointer 1 at 20,20.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 10, 20, 20);
		// Only pointer 1 moved, so only it is reported, as action 2.
		touch(MotionEvent.ACTION_MOVE, 10, 10, 25, 20);
		// A third pointer, id 2, is ignored on both its down and its up.
		touch(MotionEvent.ACTION_POINTER_DOWN | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 10, 25, 20, 30, 30);
		touch(MotionEvent.ACTION_POINTER_UP | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 10, 25, 20, 30, 30);
		// Pointer 1's up arrives as action 1, then pointer 0's. The final UP repeats the last one
		// and is dropped.
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 10, 25, 20);
		touch(MotionEvent.ACTION_UP, 10, 10);
		touch(MotionEvent.ACTION_UP, 10, 10);
		assertEquals(Arrays.asList("0 10,10 0", "0 20,20 1", "2 25,20 1", "1 25,20 1", "1 10,10 0"), seen);
	}

	@Test
	public void menuButtonsOpenTheirPagesAndTheConnectionReachesTheEngine() throws Exception
	{
		host = validated();
		// With no active network, the next frames report connection false.
		shadowOf((ConnectivityManager) service(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		List<String> seen = record();
		host.frames(2);
		assertEquals(Arrays.asList("connection false"), seen);
		// Puts the original renderer back so the taps reach the real engine.
		host.activity.mHundredView.m_cRenderer = host.renderer;

		host.tap(940, 700);	// rate: its message goes out on the frame after the touch
		host.frames(2);
		Intent page = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The rate button opens the store page for the app's own package.
		assertEquals("market://details?id=com.obvovel.Games101HD", page.getDataString());
		host.tap(1060, 700);	// facebook
		host.frames(2);
		assertEquals("http://www.facebook.com/examplegamestudio", shadowOf(host.activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void backPausesTheGameThenLeavesItAndInTheMenuEndsTheProcess() throws Exception
	{
		host = GameHost.playing();
		host.tap(640, 300);
		host.frames(2);	// the game starts on the first, and the renderer sees it on the next
		assertTrue(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));	// swallowed
		host.key(KeyEvent.KEYCODE_BACK);
		assertFalse(HundredRenderer.nativeGetPaused());	// queued to the GL thread
		host.frames(1);
		assertTrue(HundredRenderer.nativeGetPaused());

		int completed = HundredRenderer.nativeGetCompletedGames();
		// Back while paused returns to the menu on the next frame and counts one more completed
		// game.
		host.back();
		host.frames(1);
		assertTrue(HundredRenderer.nativeGetInMenu());
		assertEquals(completed + 1, HundredRenderer.nativeGetCompletedGames());
		assertEquals(1, field(host.activity, "game_end_counter"));	// message 59

		// Back in the menu schedules four alarms before the process ends.
		host.back();
		assertEquals(4, shadowOf((AlarmManager) service(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		assertTrue(host.activity.isFinishing());
		assertTrue(host.ended());
	}

	@Test
	public void theEnginesSoundsAndMusicPlayFromTheExpansionFile() throws Exception
	{
		host = GameHost.playing();
		SoundManager sound = HundredRenderer.m_cSoundManager;
		// the engine's first commands load click.ogg into slot 0 and menu.ogg as music, and play it
		assertTrue((Integer) ((Map<?, ?>) field(sound, "m_cSoundPoolMap")).get(0) > 0);
		MediaPlayer music = (MediaPlayer) field(sound, "m_cMediaPlayer");
		assertEquals(State.STARTED, shadowOf(music).getState());
		assertTrue(music.isLooping());

		// The first tap starts a game, and the second, inside it, has the engine play slot 0. A
		// stream id above 0 means SoundPool accepted the play.
		host.tap(640, 300);
		host.frames(1);
		host.tap(640, 300);	// plays slot 0
		host.frames(1);
		assertTrue(((int[]) field(sound, "m_stream_id_holder"))[0] > 0);
	}

	@Test
	public void soundCommandsWaitForResumeInOrderAndFallBackToThePatch() throws Exception
	{
		host = GameHost.playing();
		SoundManager sound = HundredRenderer.m_cSoundManager;
		MediaPlayer menu = (MediaPlayer) field(sound, "m_cMediaPlayer");
		// While paused, commands are held: the menu music stays PAUSED until onResume.
		sound.onPause();
		// the name "" finds no main_exp/ entry in the expansion file, and the patch's folder entry patch/
		sound.processCommand(2, null, 0);	// stop the music
		sound.processCommand(0, "", 0);	// load other music
		sound.processCommand(1, null, 0);	// play it
		sound.processCommand(3, "", 1);
		for (int i = 0; i < 16; i++)
			sound.processCommand(9, null, 0);	// more than the queue's first 16 slots
		sound.processCommand(3, "", 2);
		assertEquals(State.PAUSED, shadowOf(menu).getState());
		sound.onResume();
		// On resume the held commands run in order. The old player is released (END), the new one
		// is started, and slots 1 and 2 are both loaded.
		assertEquals(State.END, shadowOf(menu).getState());
		assertEquals(State.STARTED, shadowOf((MediaPlayer) field(sound, "m_cMediaPlayer")).getState());
		assertTrue((Integer) ((Map<?, ?>) field(sound, "m_cSoundPoolMap")).get(1) > 0);
		assertTrue((Integer) ((Map<?, ?>) field(sound, "m_cSoundPoolMap")).get(2) > 0);
	}

	@Test
	public void theAccelerometerIsHeardOnlyInARunningGame() throws Exception
	{
		host = GameHost.playing();
		SensorManager sensors = service(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// No listener is registered while in the menu.
		assertFalse(shadowOf(sensors).hasListener(Hundred.sensor_handler, accelerometer));
		host.tap(640, 300);
		host.frames(2);	// the game starts on the first, and is heard from the next
		assertTrue(shadowOf(sensors).hasListener(Hundred.sensor_handler, accelerometer));
		host.back();
		host.frames(1);
		// After back and one more frame, the listener is gone.
		assertFalse(shadowOf(sensors).hasListener(Hundred.sensor_handler, accelerometer));
	}

	@Test
	public void inRotation2TheTiltReachesTheEngineAsTheScreenTurned() throws Exception
	{
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		host = new GameHost();
		Sensor accelerometer = ((SensorManager) service(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Hundred.sensor_handler.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1.5f, -2.5f, 9f }).build());
		// In rotation 2, (1.5, -2.5, 9) becomes (2.5, -1.5, 9) / 10 = (0.25, -0.15, 0.9). x and y
		// swap and change sign, and all three values are scaled by 1/10.
		assertArrayEquals(new float[] { 0.25f, -0.15f, 0.9f }, GameHost.engineAcceleration(), 1e-6f);
	}

	@Test
	public void pauseAndTheLockScreenHoldTheGameUntilTheUserIsBack() throws Exception
	{
		host = GameHost.playing();
		// The wake lock taken at start; this same object is checked through every screen change.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		MediaPlayer music = (MediaPlayer) field(HundredRenderer.m_cSoundManager, "m_cMediaPlayer");
		host.tap(640, 300);
		host.frames(1);
		assertTrue(lock.isHeld());

		host.broadcast(Intent.ACTION_SCREEN_OFF);
		host.pause();
		assertFalse(lock.isHeld());
		assertEquals(State.PAUSED, shadowOf(music).getState());
		assertTrue(HundredRenderer.nativeGetPaused());
		host.resume();	// behind the lock screen
		// With the keyguard restricting input, SCREEN_ON alone brings back neither the lock nor
		// the music; USER_PRESENT does.
		shadowOf((KeyguardManager) service(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		host.broadcast(Intent.ACTION_SCREEN_ON);
		assertFalse(lock.isHeld());
		assertEquals(State.PAUSED, shadowOf(music).getState());
		host.broadcast(Intent.ACTION_USER_PRESENT);
		assertTrue(lock.isHeld());
		assertEquals(State.STARTED, shadowOf(music).getState());

		host.broadcast(Intent.ACTION_SCREEN_OFF);
		host.pause();
		host.resume();
		shadowOf((KeyguardManager) service(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
		assertFalse(lock.isHeld());
		// With no lock screen, SCREEN_ON is enough to take the lock again.
		host.broadcast(Intent.ACTION_SCREEN_ON);	// no lock screen
		assertTrue(lock.isHeld());
	}

	@Test
	public void leavingSetsFourMissYouAlarmsWhoseNotificationsBringTheGameBack() throws Exception
	{
		host = GameHost.playing();
		AlarmManager alarms = service(Context.ALARM_SERVICE);
		NotificationManager notifications = service(Context.NOTIFICATION_SERVICE);
		host.pause();	// home
		// The exact trigger times below require the alarms to have been set from this same clock
		// reading.
		long now = SystemClock.elapsedRealtime(), day = 24 * 60 * 60 * 1000L;
		long[] days = { 1, 3, 7, 30 };
		String[] texts = { "We miss you! Come back and play.", "Your games are waiting for you.",
				(101 - HundredRenderer.nativeGetCompletedGames()) + " games are still waiting for you!", "Come back now for bonus points!" };
		List<ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
		assertEquals(4, set.size());
		for (int i = 0; i < 4; i++)
		{
			assertEquals(now + days[i] * day, set.get(i).triggerAtTime);
			assertEquals(texts[i], shadowOf(set.get(i).operation).getSavedIntent().getStringExtra("strPlayText"));
		}

		// Fires each alarm in turn until none is left; the last notification has id 4.
		while (host.alarm())
			;
		assertEquals(4, shadowOf(notifications).size());
		assertEquals(texts[3], shadowOf(shadowOf(notifications).getNotification(4)).getContentText());
		int notify = HundredRenderer.nativeGetNotify(), points = HundredRenderer.nativeGetTotalPoints();
		Intent intent = open(shadowOf(notifications).getNotification(1));	// opens with the latest extras: id 4's bonus
		assertEquals(Hundred.class.getName(), intent.getComponent().getClassName());
		// Hundred runs as singleTask, so the intent reaches the running activity through
		// newIntent, and resuming clears every notification.
		host.controller.newIntent(intent);
		host.resume();
		assertEquals(0, shadowOf(notifications).size());
		host.frames(1);
		assertEquals(notify + 1, HundredRenderer.nativeGetNotify());
		// The bonus from id 4's extras is applied on the next frame.
		assertEquals(points + 250000, HundredRenderer.nativeGetTotalPoints());
	}

	@Test
	public void aMissYouNotificationAfterTheProcessEndedStartsTheGameAndResumingCancelsTheRest() throws Exception
	{
		host = GameHost.playing();
		AlarmManager alarms = service(Context.ALARM_SERVICE);
		NotificationManager notifications = service(Context.NOTIFICATION_SERVICE);
		host.back();	// in the menu: the process ends
		host.controller.pause().stop().destroy();
		host.alarm();
		int notify = HundredRenderer.nativeGetNotify(), points = HundredRenderer.nativeGetTotalPoints();
		Intent intent = open(shadowOf(notifications).getNotification(1));
		host.close();
		// A fresh activity is started from the notification's intent.
		host = new GameHost(intent);
		assertEquals(0, shadowOf(notifications).size());
		// Starting this way cancels the remaining alarms as well as the notifications.
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		host.frames(1);
		assertEquals(notify + 1, HundredRenderer.nativeGetNotify());
		// The first alarm's notification adds to the notify count but gives no points.
		assertEquals(points, HundredRenderer.nativeGetTotalPoints());
	}
}
