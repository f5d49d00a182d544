// Stand-in for the Play store's side of the device: it answers the game's billing bind with the billing stand-in and
// runs the expansion download service as the system would, passing on each start the game asks for.
package com.obvovel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStandIn;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.obvovel.Games101.DownloadServiceHandler;

import org.robolectric.Robolectric;

public class PlayServices
{
	static DownloadServiceHandler downloadService;
	private static int startId;

	static void install(Application app)
	{
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName("com.android.vending", "InAppBillingService"),
				Robolectric.setupService(InAppBillingStandIn.class).onBind(billing));
		downloadService = Robolectric.buildService(DownloadServiceHandler.class).create().get();
		Intent download = new Intent(app, DownloadServiceHandler.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(download, new ComponentName(app, DownloadServiceHandler.class),
				downloadService.onBind(download));
	}

	/** Delivers the service starts asked for since the last call; the host records binds beside them, and drops those. */
	static void deliverStarts(Application app)
	{
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
		{
			ComponentName c = i.getComponent();
			if (c != null && c.getClassName().equals(DownloadServiceHandler.class.getName()) && i.hasExtra(DownloaderClientMarshaller.EXTRA_NOTIFICATION_CLIENT))
				downloadService.onStartCommand(i, 0, ++startId);
		}
	}
}
