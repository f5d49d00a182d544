/*
 * Tests how Hundred handles its expansion files. With no files, the downloader offers retry. Files
 * that were laid down are validated once before the game loop is released. A damaged or
 * wrong-sized file is deleted and the screen returns to retry. Every AsyncTask body is captured in
 * a list instead of running, so each test chooses when and on which thread validation runs.
 * Because a validated result is kept in the process, a second GameHost in the same test queues no
 * new validation.
 */
package com.obvovel.Games101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.obvovel.Games101HD.R;
import com.obvovel.stubs.ExpansionFiles;
import com.obvovel.stubs.GameHost;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * AsyncTask bodies handed to the overridden executor, in the order they were submitted. Tests
	 * take them with remove(0) and run them themselves; an empty list means no validation was
	 * started.
	 */
	private final List<Runnable> validation = new ArrayList<Runnable>();

	@Before
	public void holdValidation()
	{
		// validation's background work waits until the test runs it, as on a slow device
		ShadowPausedAsyncTask.overrideExecutor(validation::add);
	}

	/**
	 * The path where the downloader library saves the main file (version 3) or the patch file
	 * (version 11). The renderer's validated flags are checked against these same version
	 * arguments.
	 */
	private File file(boolean main)
	{
		return new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, main, main ? 3 : 11)));
	}

	private static String text(GameHost host)
	{
		return ((TextView) host.activity.findViewById(R.id.textViewInf)).getText().toString();
	}

	private static int shown(GameHost host, int id)
	{
		return host.activity.findViewById(id).getVisibility();
	}

	// the activity goes as the system ends it, so the next start in this process builds its own ad system
	private static void end(GameHost host)
	{
		host.controller.pause().stop().destroy();
		// Stops the host's GL executor; without this, each test would leave a thread running.
		host.close();
	}

	@Test
	public void withoutFilesTheLicenceRefusesEachTryAndBackEndsTheProcess() throws Exception
	{
		GameHost host = new GameHost();
		// With no files, the loop is suspended from the start and the dashboard offers retry with
		// no progress bar.
		assertTrue(Hundred.game_loop_is_suspended);
		assertEquals(app.getString(R.string.text_retry), text(host));
		assertEquals(View.GONE, shown(host, R.id.progressBar));
		// Clicking the splash image starts an attempt, and the bar shows. Once the UI thread
		// idles, the licence refuses and the text returns to retry.
		host.activity.findViewById(R.id.test_image).performClick();
		assertEquals(app.getString(R.string.text_downloading), text(host));
		assertEquals(View.VISIBLE, shown(host, R.id.progressBar));
		host.idle();
		assertEquals(app.getString(R.string.text_retry), text(host));
		assertEquals(View.GONE, shown(host, R.id.progressBar));

		// The alarm receiver hands off to DownloadServiceHandler, which shows up as the next
		// started service once the main looper has run.
		app.sendBroadcast(new Intent(app, DownloadAlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DownloadServiceHandler.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification is posted first, so the empty list after back() shows that ending the
		// process cleared it, not that there never was one.
		nm.notify(1, new Notification());
		host.back();
		assertTrue(host.ended());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		end(host);
	}

	@Test
	public void deliveredFilesAreValidatedOnceAndTheLoopRuns() throws Exception
	{
		// Lays down both files where file(true) and file(false) point, so the activity goes
		// straight to validation.
		ExpansionFiles.lay(app);
		GameHost host = new GameHost();
		assertEquals(app.getString(R.string.text_loading), text(host));
		assertEquals(View.VISIBLE, shown(host, R.id.progressBar1));
		assertEquals(View.VISIBLE, shown(host, R.id.downloader));
		// While validation is only queued, the loop stays suspended.
		assertTrue(Hundred.game_loop_is_suspended);
		// the device's clock runs while the entries are read, so progress is reported
		Thread check = new Thread(validation.remove(0));
		check.start();
		// SystemClock.sleep moves the device clock and Thread.sleep yields real time, so the
		// worker sees time pass and reports progress. The loop ends when the worker returns.
		while (check.isAlive())
		{
			SystemClock.sleep(1);
			Thread.sleep(1);
		}
		// Delivers the task's progress and result callbacks, which were posted to the main looper.
		host.idle();
		assertTrue(((ProgressBar) host.activity.findViewById(R.id.progressBar)).getProgress() > 0);
		assertEquals(View.GONE, shown(host, R.id.downloader));
		assertTrue(HundredRenderer.nativeGetValidatedMain(3) && HundredRenderer.nativeGetValidatedPatch(11));
		assertFalse(Hundred.game_loop_is_suspended);
		host.frames(2);
		assertEquals("screen: game, downloader hidden", host.screen());
		end(host);

		// A second start in the same process queues no validation and hides the downloader at
		// once, so the validated result carries over.
		GameHost next = new GameHost();
		assertTrue(validation.isEmpty());
		assertEquals(View.GONE, shown(next, R.id.downloader));
		end(next);
	}

	@Test
	public void aDamagedEntryOrAWrongSizeBringsTheDownloaderBack() throws Exception
	{
		ExpansionFiles.lay(app);
		try (RandomAccessFile f = new RandomAccessFile(file(true), "rw"))
		{
			// a byte inside main_exp/click.ogg's stored data, past its 30-byte header and 18-byte name
			f.seek(50);
			int b = f.read();
			f.seek(50);
			// Flipping one bit keeps the length unchanged, so only the content check can catch it.
			f.write(b ^ 1);
		}
		GameHost host = new GameHost();
		validation.remove(0).run();
		host.idle();
		// The failed check removes both files, not only the damaged main file.
		assertFalse(file(true).exists() || file(false).exists());
		assertEquals(app.getString(R.string.text_retry), text(host));
		assertTrue(Hundred.game_loop_is_suspended);
		end(host);

		ExpansionFiles.lay(app);
		try (RandomAccessFile f = new RandomAccessFile(file(false), "rw"))
		{
			// The patch is one byte short. This is caught before any task is queued, since the
			// list stays empty, and only the patch is removed.
			f.setLength(f.length() - 1);
		}
		host = new GameHost();
		assertTrue(validation.isEmpty());
		assertTrue(file(true).exists());
		assertFalse(file(false).exists());
		assertEquals(app.getString(R.string.text_retry), text(host));
		end(host);
	}

	@Test
	public void backDuringValidationCancelsIt() throws Exception
	{
		ExpansionFiles.lay(app);
		GameHost host = new GameHost();
		// Back is pressed while the task is queued but not yet run. Running it afterwards must
		// neither mark main as validated nor release the loop.
		host.back();
		validation.remove(0).run();
		host.idle();
		assertTrue(host.ended());
		assertFalse(HundredRenderer.nativeGetValidatedMain(3));
		assertTrue(Hundred.game_loop_is_suspended);
		end(host);
	}
}
