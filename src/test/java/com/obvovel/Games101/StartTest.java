/*
 * Checks that with no expansion files the activity comes up with its layout and renderer, and that
 * after two frames it still shows the downloader and the splash image with the game loop
 * suspended.
 */
package com.obvovel.Games101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obvovel.Games101HD.R;
import com.obvovel.stubs.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void gameComesUpToTheDownloaderWithoutExpansionFiles() throws Exception
	{
		GameHost host = new GameHost();
		assertNotNull(host.activity.findViewById(R.id.relative));
		assertNotNull(host.renderer);
		host.frames(2);
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.downloader).getVisibility());
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.test_image).getVisibility());
		assertTrue(Hundred.game_loop_is_suspended);
		// Stops the GL thread, because this test does not destroy the activity.
		host.close();
	}
}
