/*
 * Drives a native game engine from the GL render thread through JNI. onSurfaceChanged fits a
 * 1024x768 virtual screen to the display, onSurfaceCreated arms native init, and each onDrawFrame
 * forwards flags set elsewhere in static fields, renders, delivers buffered touches and drains the
 * engine's sound command queue. Engine state (in game, in menu, paused, ads, acceleration) is
 * polled every frame and turned into handler messages or sensor pause and resume calls, mostly
 * only when that state changes. Touches come in through processTouch, which scales them and stores
 * them in a double-buffered slot array that the frame loop empties.
 */
package com.obvovel.Games101;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.obvovel.AdSystem.Device;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HundredRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Shared across instances: the constructor creates and initializes it only while it is still
	 * null, so a recreated renderer keeps the existing sound manager.
	 */
	public static SoundManager m_cSoundManager = null;
	/**
	 * Virtual resolution the engine draws in; onSurfaceChanged scales it to the screen height and
	 * centres it horizontally.
	 */
	public static final float native_x_res = 1024, native_y_res = 768;
	public static ZipResourceFile m_expansion_file = null;
	public static ZipResourceFile m_patch_file = null;
	public static String full_exp_name, full_patch_name;
	public static String exp_name, patch_name;
	public static int OfferID = -1;

	public static boolean AmazonBonus = false;
	
	/**
	 * Pending message for the engine: onDrawFrame forwards values 1 to 7 and 10, passing
	 * InvitePoints only for 10, then sets it back to -1 so it is sent once.
	 */
	public static int InviteState = -1;
	public static int InvitePoints = 0;
	
	/**
	 * onDrawFrame passes any positive amount to the engine once and then resets it to zero.
	 */
	public static int bonus_points = 0;

	/**
	 * processTouch drops every touch until this is set, since screen_koef is still 0 before
	 * onSurfaceChanged runs.
	 */
	public static boolean screen_init = false;
	public static float screen_koef = 0;
	public static float real_screen_koef = 0;
	public static float screen_offset_x = 0;
	public static float screen_x = 0;
	public static float screen_y = 0;
	/**
	 * Set again by onSurfaceCreated, so the engine is initialized on the first frame drawn after
	 * every new GL surface.
	 */
	public static boolean initialize_native = true;
	
	private long m_lPrevTime;
	
	/**
	 * Last state sent to the ad handler and the sensor handler, so messages go out only on a
	 * change and not every frame.
	 */
	private boolean m_ad_paused = false;
	private boolean m_sensor_paused = false;
	/**
	 * True while the engine is outside the menu; the first frame back in the menu clears it and
	 * sends message 59 once.
	 */
	private boolean m_show_interstitial = false;

	/**
	 * Fills the touch buffer with free slots (action -1) so RecordTouch never meets a null entry.
	 */
	public HundredRenderer(Context context, int iScreenWidth, Handler adhandler,
			Activity activity)
	{
		m_cContext = context;
		m_Activity = activity;
		m_iScreenWidth = iScreenWidth;
		m_bBackButton = false;

		m_bAdMobHide = true;
		m_adhandler = adhandler;
		m_iCurrentGame = 0;
		m_CheckVirtualPoints = true;

		if (m_cSoundManager == null)
		{
			m_cSoundManager = new SoundManager();
			m_cSoundManager.initSounds(m_cContext);
		}

		m_bIsInGame = false;

		for (int i = 0; i < MaxTouches; i++)
			m_arr_touches[i] = new STouch();
	}

	/**
	 * Writes each byte as two lowercase hex digits, masking with 0xff so negative bytes read as
	 * 128 to 255; bytes {10, -1} give "0aff".
	 */
	public static String asHex(byte[] buf)
	{
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		int i;

		for (i = 0; i < buf.length; i++)
		{
			if (((int) buf[i] & 0xff) < 0x10)
				strbuf.append("0");

			strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
		}

		return strbuf.toString();
	}

	/**
	 * While Hundred.game_loop_is_suspended is set, nothing happens at all, not even the clear.
	 */
	@Override
	public void onDrawFrame(GL10 gl)
	{
		if (Hundred.game_loop_is_suspended == false)
		{
			// Deferred to the first frame so that native init runs on the GL thread.
			if (initialize_native) {
				initializeNative();
				initialize_native = false;
			}

			if (Hundred.hundred_activity_started) {
				nativeProcessActivation();
				Hundred.hundred_activity_started = false;
			}
			
			if (bonus_points > 0) {
				nativeAddTapPoints(bonus_points);
				bonus_points = 0;
			}
			
			if (Hundred.intent_started) {
				nativeAddNotify();
				Hundred.intent_started = false;
			}

			if ((InviteState > 0 && InviteState < 8) || InviteState == 10) {
				// InvitePoints is cleared in every case, so a stale amount never rides along with
				// a later message.
				final int points = (InviteState == 10) ? InvitePoints : 0;
				InvitePoints = 0;
				InvokeMessage(InviteState, points);
				InviteState = -1;
			}


			// The engine gets the elapsed time in 60 Hz frames: a 16 ms slice gives 60*16/1000 =
			// 0.96, a 33 ms slice about 1.98.
			long lCurrentTime = SystemClock.uptimeMillis(), lTimeSlice = lCurrentTime
					- m_lPrevTime;
			
			m_lPrevTime = lCurrentTime;
			nativeSetFPS(60 * (float) lTimeSlice / 1000.0f);

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

			// A back press set by processBackButton is delivered once, then cleared.
			BackPressed(m_bBackButton);
			m_bBackButton = false;

			boolean was_in_game = m_bIsInGame;

			m_bIsInGame = nativeGetInGame();

			if (m_bIsInGame == false && was_in_game == true)
			{
				m_adhandler.sendEmptyMessage(62);
			}

			// Message 0 goes out when a game runs and the engine reports no ads, message 1 in
			// every other case, each only on a switch.
			if (m_bIsInGame && !nativeGetShowAds())
			{
				if (m_ad_paused == true) {
					m_adhandler.sendEmptyMessage(0);
					m_ad_paused = false;
				}
			} else {
				if (m_ad_paused == false) {
					m_adhandler.sendEmptyMessage(1);
					m_ad_paused = true;
				}
			}
			
			if (nativeGetInMenu() == false) {
				m_show_interstitial = true;
			} else {
				if (m_show_interstitial == true) {
					m_show_interstitial = false;
					m_adhandler.sendEmptyMessage(59);
				}
			}

			// The accelerometer runs only while a game is running, not paused and the engine asks
			// for acceleration.
			if (m_bIsInGame && !nativeGetPaused() && nativeNeedsAcceleration()) {
				if (m_sensor_paused == true) {
					Hundred.sensor_handler.Resume();
					m_sensor_paused = false;
				}
			} else {
				if (m_sensor_paused == false) {
					Hundred.sensor_handler.Pause();
					m_sensor_paused = true;
				}
			}

			// Unlike the others, this message is sent on every frame the flag is positive, as flag
			// + 1; a flag of 2 sends message 3.
			final int iTapFlag = nativeGetTapFreePointsFlag();

			if (iTapFlag > 0)
				m_adhandler.sendEmptyMessage(iTapFlag + 1);

			nativeRender();

			// Touches go to the engine after rendering, so those recorded during this frame reach
			// it before the next nativeRender.
			ReleaseTouches();

			// The loop ends only when nativeGetCommand returns -1, so it relies on
			// nativeNextCommand advancing the queue.
			while (true)
			{
				int iCmd = nativeGetCommand(), iParam = nativeGetParam();

				if (iCmd == -1)
					break;

				String strName = null;

				// commands 3 and 0 carry a sound name
				if (iCmd == 3 || iCmd == 0)
					strName = nativeGetName();

				m_cSoundManager.processCommand(iCmd, strName, iParam);
				nativeNextCommand();
			}

			int iGame = nativeGetCurrentGame();

			// Only positive game numbers are tracked, and each change is logged once.
			if (iGame > 0)
			{
				if (m_iCurrentGame != iGame)
				{
					m_iCurrentGame = iGame;
					Log.i("Hundred", "Game " + m_iCurrentGame);
				}
			}

			if (Hundred.hide_after_destroy) {
				Hundred.hide_after_destroy = false;
				m_adhandler.sendEmptyMessage(56);
			}
		}
	}

	/**
	 * For 1280x720, screen_koef = 720/768 = 0.9375, screen_offset_x = (1280 - 960)/2 = 160, and
	 * the viewport is 960 wide starting at x = 160.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		screen_x = width;
		screen_y = height;
		screen_koef = (float) height / native_y_res;
		screen_offset_x = ((float) width - native_x_res * screen_koef) / 2.0f;
		gl.glViewport((int) screen_offset_x, 0, width - (int) screen_offset_x * 2, height);
		gl.glClearColor(0, 0, 0, 0.5f);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_DEPTH_BUFFER_BIT);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glShadeModel(GL10.GL_SMOOTH);

		gl.glFrontFace(GL10.GL_CCW);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// x runs 0..1024 left to right and y 0..768 top to bottom in engine space.
		gl.glOrthof(0, native_x_res, native_y_res, 0, -1, 1);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// enable texturing and blending
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);

		// initialize the stopwatch
		m_lPrevTime = SystemClock.uptimeMillis();
		nativeSetScreen(width, height, real_screen_koef);
		screen_init = true;
	}

	/**
	 * Finds this app's package by a fixed name, picks a language code and builds the expansion and
	 * patch paths for nativeInit; a missing package aborts with a RuntimeException.
	 */
	private void initializeNative() {
		PackageManager manager = m_cContext.getPackageManager();
		ApplicationInfo appInfo;
		try {
			appInfo = manager.getApplicationInfo("com.obvovel.Games101HD", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}

		int language = 0;

		final String locale = Locale.getDefault().toString();

		Log.i("Hundred", "Locale: " + locale);

		try {
			// Codes go by locale prefix, so "fr_CA" and "fr_FR" both give 1; any locale not listed
			// keeps 0.
			if (locale.startsWith("fr"))
				language = 1;
			else if (locale.startsWith("de"))
				language = 2;
			else if (locale.startsWith("it"))
				language = 3;
			else if (locale.startsWith("es"))
				language = 4;
			else if (locale.startsWith("ru"))
				language = 5;
			else if (locale.startsWith("ja"))
				language = 6;
			else if (locale.startsWith("zh"))
				language = 7;
		} catch (Exception e) {
			language = 0;
		}

		Log.i("Hundred", "Language: " + language);

		String shared_storage = Environment.getExternalStorageDirectory().getAbsolutePath();
		String package_name = appInfo.packageName;

		// exp_name and patch_name are read here, so they need their values before the first frame
		// is drawn.
		full_exp_name = shared_storage + "/Android/obb/" + package_name + "/" + exp_name;
		full_patch_name = shared_storage + "/Android/obb/" + package_name + "/" + patch_name;

		nativeInit(full_exp_name, full_patch_name, m_iScreenWidth, language);

		SendDeviceID();

        m_adhandler.sendEmptyMessage(52);
    }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		initialize_native = true;
	}

	/**
	 * x is shifted by the letterbox offset and y measured up from the bottom edge, both divided by
	 * screen_koef and clamped to 0..1024 and 0..768; on 1280x720 a touch at (800, 100) becomes
	 * (640/0.9375, 620/0.9375), about (682.7, 661.3).
	 */
	public void processTouch(final int action, final float real_x, final float real_y,
			final int touch_id) {
		if (screen_init) {
			final float y = screen_y - real_y;
			final float x = real_x - screen_offset_x;
			float tmp_y = y / screen_koef;
			float tmp_x = x / screen_koef;
	
			if (tmp_y < 0) tmp_y = 0;
			else if (tmp_y > native_y_res) tmp_y = native_y_res;
	
			if (tmp_x < 0) tmp_x = 0;
			else if (tmp_x > native_x_res) tmp_x = native_x_res;
	
			RecordTouch(action, tmp_x, tmp_y, touch_id);
		}
	}

	/**
	 * Uses the first free slot in the half not being delivered; once all 32 slots of that half are
	 * taken, further touches are dropped.
	 */
	private void RecordTouch(int action, float x, float y, int touch_id)
	{
		int start_index, end_index;

		if (m_processing_first)
		{
			start_index = MaxTouches / 2;
			end_index = MaxTouches;
		}
		else
		{
			start_index = 0;
			end_index = MaxTouches / 2;
		}

		for (int i = start_index; i < end_index; i++)
		{
			if (m_arr_touches[i].action == -1)
			{
				m_arr_touches[i].x = x;
				m_arr_touches[i].y = y;
				m_arr_touches[i].touch_id = touch_id;
				m_arr_touches[i].action = action;

				break;
			}
		}
	}

	/**
	 * Starting from false, touches fill slots 0..31; the first call flips to true and drains 0..31
	 * while new touches fill 32..63, and the next call drains those.
	 */
	private void ReleaseTouches()
	{
		m_processing_first = !m_processing_first;

		int start_index, end_index;

		if (!m_processing_first)
		{
			start_index = MaxTouches / 2;
			end_index = MaxTouches;
		}
		else
		{
			start_index = 0;
			end_index = MaxTouches / 2;
		}

		for (int i = start_index; i < end_index; i++)
		{
			if (m_arr_touches[i].action >= 0)
			{
				nativeTouch(m_arr_touches[i].action, m_arr_touches[i].x,
						m_arr_touches[i].y, m_arr_touches[i].touch_id);
				
				m_arr_touches[i].action = -1;
			}
		}
	}

	/**
	 * Pauses by sending a back press, only while a game runs and is not already paused, so a call
	 * while paused sends nothing.
	 */
	public static void pauseGame()
	{
		if (!nativeGetPaused() && nativeGetInGame())
			nativeBackPressed();
	}

	public void processPause()
	{
		nativePause();
	}

	/**
	 * Only sets a flag for the next onDrawFrame, which keeps the native call on the render thread.
	 */
	public void processBackButton()
	{
		m_bBackButton = true;
	}

	public void addTapJoyPoints(int iPoints)
	{
		nativeAddTapPoints(iPoints);
	}

	public int tapGetFreePointFlag()
	{
		return nativeGetTapFreePointsFlag();
	}

	public String GetGameName()
	{
		return nativeGetGameName();
	}

	public void SetConnection(boolean isConnection)
	{
		nativeSetConnection(isConnection);
	}

	/**
	 * Clears AmazonBonus on every call, but stores OfferID and forwards the offer only when the
	 * engine reports that offers are shown.
	 */
	public static void SetOffer(int type, int timeLeft)
	{
		AmazonBonus = false;

		if (nativeGetShowOffers())
		{
			OfferID = type;
			nativeSetOffer(type, timeLeft);
		}
	}

	public void LaunchGame(int iGame)
	{
		nativeLaunchGame(iGame);
	}

	public void LaunchMenu()
	{
		nativeLaunchMenu();
	}

	public int GetMenuState()
	{
		return nativeGetMenuState();
	}

	public void SendDeviceID()
	{
		HundredRenderer.nativeSendDeviceID(Device.DEVICE_ID);
	}

	public boolean GetShowAmazon()
	{
		return nativeGetShowAmazon();
	}

	public void InvokeMessage(int message_id, int points)
	{
		nativeInvokeMessage(message_id, points);
	}

	public void BackPressed(boolean back)
	{
		if (back)
			nativeBackPressed();
	}

	private static native void nativeInit(String exp_name, String patch_name,
			int width, int language);

	private static native void nativeSetFPS(float fps);

	private static native boolean nativeNeedsAcceleration();
	
	private static native boolean nativeGetShowAds();

	private static native boolean nativeGetShowAmazon();

	private static native void nativeRender();

	private static native void nativePause();

	private static native void nativeTouch(int action, float x, float y,
			int touch_id);

	private static native void nativeSetScreen(int width, int height, float koef);

	private static native int nativeGetTapFreePointsFlag();

	private static native String nativeGetName();

	private static native int nativeGetParam();

	private static native int nativeGetCommand();

	private static native void nativeNextCommand();

	private static native void nativeInvokeMessage(int message_id, int points);

	private static native void nativeBackPressed();

	public static native void nativeProcessActivation();

	public static native void nativeKeyTouch(boolean down, int key);

	public static native boolean nativeIsEngineInit();

	private static native boolean nativeSetConnection(boolean isConnection);

	private static native void nativeSetOffer(int type, long timeLeft);

	public static native boolean nativeAddTapPoints(int points);

	public static native void nativeLaunchGame(int game);

	public static native void nativeLaunchMenu();

	public static native boolean nativeGetValidatedMain(int version);

	public static native boolean nativeGetValidatedPatch(int version);

	public static native boolean nativeSetValidated(int main_version, int patch_version);

	public static native boolean nativeGetInGame();
	
	public static native boolean nativeGetInMenu();

	public static native boolean nativeGetShowOffers();

	public static native void nativeSetAcceleration(float x_axis, float y_axis, float z_axis);

	public static native int nativeGetMenuState();

	public static native int nativeGetCurrentGame();

	public static native int nativeGetUnlockedGames();

	public static native int nativeGetCompletedGames();

	public static native int nativeGetTotalPoints();

	public static native int nativeGetTotalGames();

	public static native String nativeGetGameName();

	private static native void nativeSendDeviceID(String device_id);

	public static native void nativeSetPhone(boolean is_phone);

	public static native boolean nativeGetPaused();

	public static native void nativeInitDataPath(String data_path);

	public static native String nativeGetTranslation(String key);
	
	public static native int nativeGetLanguage();

	public static native void nativeAddNotify();
	
	public static native int nativeGetNotify();

	/**
	 * One buffered touch; action -1 marks a free slot, 0 or above a touch waiting for delivery.
	 */
	private class STouch
	{
		public float x, y;
		public int action = -1;
		public int touch_id = -1;
	}

	/**
	 * Loads the native library when the class is first used, before any native method can run.
	 */
	static
	{
		System.loadLibrary("hundred");
	}

	public boolean m_bAdMobHide;
	private Handler m_adhandler;
	private Context m_cContext;
	private Activity m_Activity;
	private int m_iScreenWidth;
	private boolean m_bBackButton;
	private int m_iCurrentGame;
	private boolean m_CheckVirtualPoints;
	public boolean m_bIsInGame;
	/**
	 * Split into two halves of 32 slots: RecordTouch fills one while ReleaseTouches delivers the
	 * other.
	 */
	private final int MaxTouches = 64;
	private STouch[] m_arr_touches = new STouch[MaxTouches];
	/**
	 * Chooses the half RecordTouch writes to: false means slots 0..31.
	 */
	private boolean m_processing_first = false;
}
