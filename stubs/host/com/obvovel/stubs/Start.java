// The start: runs the game under Robolectric, its host here, and reads device actions from standard input, one a line
// (tap X Y, key CODE, back, frames N, pause, resume, screen off, screen on, unlock, alarm, notification, tilt X Y Z,
// quit). With --expansion it first lays placeholder expansion files, as a licensed download would have left them.
package com.obvovel.stubs;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

public class Start
{
	public static void main(String[] args) throws Exception
	{
		// a property, since the run below sees this class again through Robolectric's own class loader
		for (String a : args)
			if (a.equals("--expansion"))
				System.setProperty("start.expansion", "true");
		AdServer server = new AdServer(80, new File("stubs/server"), AdServer.SECRET);
		server.start();
		Result result = new JUnitCore().run(Device.class);
		server.stop();
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Device
	{
		@Test
		public void run() throws Exception
		{
			if (Boolean.getBoolean("start.expansion"))
			{
				ExpansionFiles.lay(RuntimeEnvironment.getApplication());
				System.out.println("start: placeholder expansion files laid");
			}
			GameHost host = new GameHost(new Intent(Intent.ACTION_MAIN));
			host.frames(1);
			System.out.println(host.screen());
			BlockingQueue<String> input = new LinkedBlockingQueue<String>();
			Thread reader = new Thread(() -> {
				try
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					for (String line; (line = in.readLine()) != null; )
						input.add(line);
				}
				catch (Exception e)
				{
				}
				input.add("quit");
			});
			reader.setDaemon(true);
			reader.start();
			while (!host.ended())
			{
				String line = input.poll(50, TimeUnit.MILLISECONDS);
				if (line == null)
				{
					host.wait(Duration.ofMillis(50));
					continue;
				}
				String[] w = line.trim().split("\\s+");
				switch (w[0])
				{
					case "tap": host.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
					case "key": host.key(Integer.parseInt(w[1])); break;
					case "back": host.back(); break;
					case "frames": host.frames(Integer.parseInt(w[1])); break;
					case "pause": host.pause(); break;
					case "resume": host.resume(); break;
					case "screen": host.broadcast(w[1].equals("on") ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF); break;
					case "unlock": host.broadcast(Intent.ACTION_USER_PRESENT); break;
					case "alarm": System.out.println(host.alarm() ? "start: alarm fired" + host.posted : "start: no alarm set"); break;
					case "notification": if (!host.tapNotification()) System.out.println("start: no notification shows"); break;
					case "tilt":
						if (!host.tilt(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3])))
							System.out.println("start: no accelerometer listener (no game running)");
						break;
					case "quit": host.close(); System.out.println("start: quit"); return;
					case "": continue;
					default: System.out.println("start: unknown action " + w[0]); continue;
				}
				System.out.println(host.screen());
			}
			host.close();
			System.out.println("start: the game ended its process");
		}
	}
}
