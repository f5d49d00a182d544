// Stand-in for the device that hosts the game (Robolectric is the host here): it brings Hundred up as a landscape
// device would and drives its renderer from a GL thread of its own, with a plain GL10 that draws nothing.
package com.obvovel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.obvovel.AdSystem.AdSystem;
import com.obvovel.Games101.Hundred;
import com.obvovel.Games101.HundredRenderer;
import com.obvovel.Games101HD.R;
import com.tapjoy.TapjoyConnect;

import java.io.FileDescriptor;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

public class GameHost
{
	public final ActivityController<Hundred> controller;
	public final Hundred activity;
	public final HundredRenderer renderer;
	private final ExecutorService glThread = Executors.newSingleThreadExecutor();
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> null);
	private long downTime;
	private final NotificationManager notifications;
	private final SensorManager sensors;
	private StatusBarNotification latest;
	/** The notification the last alarm posted ("" for none): its id, title and text. */
	public String posted = "";

	/** Prepares the device (permissions, telephony, Play services) and brings Hundred up to its first frame. */
	public GameHost(Intent launch) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperatorName("Host Mobile");
		shadowOf(tm).setNetworkCountryIso("us");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		PlayServices.install(app);
		// the placeholder sounds are playable, as the device's decoders would find them
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// and the device has an accelerometer
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		controller = Robolectric.buildActivity(Hundred.class, launch).create().start().resume().visible();
		activity = controller.get();
		renderer = activity.mHundredView.m_cRenderer;
		View view = activity.mHundredView;
		onGlThread(() -> {
			renderer.onSurfaceCreated(gl, null);
			// A view that has not been laid out reports 0 by 0 here, so the surface gets 1280 by
			// 720; on a device, onSurfaceChanged gets the surface's real size.
			renderer.onSurfaceChanged(gl, view.getWidth() > 0 ? view.getWidth() : 1280, view.getHeight() > 0 ? view.getHeight() : 720);
		});
		idle();
	}

	public GameHost() throws Exception
	{
		this(new Intent(Intent.ACTION_MAIN));
	}

	/** Hundred with its expansion files delivered, validated and past the splash, in the menu. */
	public static GameHost playing() throws Exception
	{
		ExpansionFiles.lay(RuntimeEnvironment.getApplication());
		GameHost host = new GameHost();
		host.waitFor(() -> !Hundred.game_loop_is_suspended, 10000);
		host.frames(2);
		return host;
	}

	/** Keeps the UI thread and the device's clock running until the condition holds or the time (ms) is up. */
	public boolean waitFor(BooleanSupplier condition, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			wait(Duration.ofMillis(20));
		}
		return true;
	}

	private void onGlThread(Runnable r) throws Exception
	{
		glThread.submit(r).get();
	}

	/** Runs the UI thread's due work, background tasks included, as the device would meanwhile. */
	public void idle() throws Exception
	{
		for (int i = 0; i < 20; i++)
		{
			PlayServices.deliverStarts(RuntimeEnvironment.getApplication());
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the device's clock run on, so timers that fall due meanwhile fire. */
	public void wait(Duration d) throws Exception
	{
		shadowOf(Looper.getMainLooper()).idleFor(d);
		idle();
	}

	public void frames(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			// Frames are drawn only when a test asks, each waiting for the last to finish;
			// GLSurfaceView in its default continuous mode draws on its own.
			onGlThread(() -> renderer.onDrawFrame(gl));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		idle();
	}

	/** A finger down and up at screen pixels x, y, through the window as the touch screen delivers it. */
	public void tap(float x, float y) throws Exception
	{
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle();
	}

	public void touch(int action, float x, float y)
	{
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}

	public void key(int code) throws Exception
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	public void back() throws Exception
	{
		activity.onBackPressed();
		idle();
	}

	public void pause() throws Exception
	{
		controller.pause().stop();
		idle();
	}

	public void resume() throws Exception
	{
		controller.restart().resume(); // restart() starts it too
		idle();
	}

	public void broadcast(String action) throws Exception
	{
		activity.sendBroadcast(new Intent(action));
		idle();
	}

	/** Fires the next alarm that is set, as the device's clock would when it falls due. */
	public boolean alarm() throws Exception
	{
		ShadowAlarmManager am = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm next = am.peekNextScheduledAlarm();
		if (next == null)
			return false;
		List<Notification> before = shadowOf(notifications).getAllNotifications();
		am.fireAlarm(next);
		idle();
		posted = "";
		for (StatusBarNotification n : notifications.getActiveNotifications())
			if (!before.contains(n.getNotification()))
			{
				latest = n;
				posted = ", notification " + n.getId() + " \"" + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + "\": \""
						+ n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) + '"';
			}
		return true;
	}

	/** Taps the latest notification the game posted, while it shows: its intent reaches the running singleTask Hundred. */
	public boolean tapNotification() throws Exception
	{
		if (latest == null || shadowOf(notifications).getNotification(latest.getId()) != latest.getNotification())
			return false;
		if ((latest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0)
			notifications.cancel(latest.getId());
		latest.getNotification().contentIntent.send();
		controller.newIntent(shadowOf(activity).getNextStartedActivity());
		idle();
		return true;
	}

	/** The acceleration the engine was given last (libhundred's stand-in keeps it). */
	public static native float[] engineAcceleration();

	/** One accelerometer event (m/s²) to the listener the game registered; false when none is. */
	public boolean tilt(float x, float y, float z) throws Exception
	{
		if (shadowOf(sensors).getListeners().isEmpty())
			return false;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { x, y, z }).build());
		idle();
		return true;
	}

	public boolean ended()
	{
		return ShadowProcess.wasKilled(android.os.Process.myPid());
	}

	/** What the screen shows: the splash, the game, the downloader dashboard with its text, and what shows over the game. */
	public String screen()
	{
		StringBuilder s = new StringBuilder("screen: ");
		s.append(activity.findViewById(R.id.test_image).getVisibility() == View.VISIBLE ? "splash" : "game");
		View dashboard = activity.findViewById(R.id.downloader);
		if (dashboard.getVisibility() == View.VISIBLE)
		{
			s.append(", downloader \"").append(((TextView) activity.findViewById(R.id.textViewInf)).getText()).append('"');
			if (activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE)
				s.append(", bar");
			if (activity.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE)
				s.append(", circle");
		}
		else
			s.append(", downloader hidden");
		LinearLayout strip = AdSystem.GetInstance().GetBannersLayout();
		for (int i = 0; strip.getVisibility() == View.VISIBLE && i < strip.getChildCount(); i++)
			if (strip.getChildAt(i).getVisibility() == View.VISIBLE)
				s.append(", banner ").append(words(strip.getChildAt(i)));
		// the game's own interstitial is the view over the game that the layout does not hold
		ViewGroup root = activity.findViewById(R.id.relative);
		for (int i = 0; i < root.getChildCount(); i++)
		{
			View over = root.getChildAt(i);
			if (over.getId() == View.NO_ID && over != strip && over.getVisibility() == View.VISIBLE)
				s.append(", interstitial own");
		}
		// the SDK stand-ins show and close theirs at once: those shown since the last line
		if (Chartboost.shown != null)
			s.append(", interstitial Chartboost");
		if (TapjoyConnect.shown >= 0)
			s.append(TapjoyConnect.shown == 0 ? ", opened Tapjoy offer wall" : ", interstitial Tapjoy");
		Chartboost.shown = null;
		TapjoyConnect.shown = -1;
		// and the pages and apps the game opened since the last line
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
			s.append(", opened ").append(i.getAction()).append(i.getData() != null ? " " + i.getDataString() : "");
		return s.toString();
	}

	// The words a placeholder banner shows (a provider may wrap it in a frame)
	private static CharSequence words(View v)
	{
		if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0)
			return words(((ViewGroup) v).getChildAt(0));
		return v instanceof TextView ? ((TextView) v).getText() : v.getClass().getSimpleName();
	}

	public void close()
	{
		glThread.shutdownNow();
	}

	/** The device's sound pool takes the placeholder sounds from a file descriptor as it would a file (Robolectric's answers 0, a failed load). */
	@Implements(SoundPool.class)
	public static class HostSoundPool extends ShadowSoundPool
	{
		@Implementation
		protected int _load(FileDescriptor fd, long offset, long length, int priority)
		{
			return load(fd + "@" + offset, priority);
		}
	}
}
