/*
 * Receives an alarm broadcast and asks the expansion downloader library to start
 * DownloadServiceHandler if a download is still required.
 */
package com.obvovel.Games101;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class DownloadAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
					DownloadServiceHandler.class);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is only printed, and no service is started.
			e.printStackTrace();
		}
	}
}
