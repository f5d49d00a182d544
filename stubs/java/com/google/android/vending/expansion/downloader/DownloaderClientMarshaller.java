// Stand-in for the expansion downloader library's DownloaderClientMarshaller (not served by Maven Central): starts the download service and binds the client to it.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

public class DownloaderClientMarshaller {
	// Messages to the client: a state in arg1, or a DownloadProgressInfo in obj
	public static final int MSG_DOWNLOAD_STATE_CHANGED = 1;
	public static final int MSG_DOWNLOAD_PROGRESS = 2;

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	// The delivered files are known only from a licence answer, and none is kept, so the licence
	// check is always needed: the service is started and asks the licence server.
	public static final String EXTRA_NOTIFICATION_CLIENT = "EPI";

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		return start(context, notificationClient, serviceClass);
	}

	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		return start(context, notificationClient, serviceClass);
	}

	// The start carries what opens the game from the service's notification
	private static int start(Context context, Parcelable notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		// throws when the own package cannot be found
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		context.startService(new Intent(context, serviceClass).putExtra(EXTRA_NOTIFICATION_CLIENT, notificationClient));
		// Always this value here. The library returns NO_DOWNLOAD_REQUIRED without starting the
		// service when its records show the files complete.
		return LVL_CHECK_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		return new IStub() {
			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_DOWNLOAD_STATE_CHANGED)
						client.onDownloadStateChanged(msg.arg1);
					else if (msg.what == MSG_DOWNLOAD_PROGRESS)
						client.onDownloadProgress((DownloadProgressInfo) msg.obj);
				}
			});
			private final ServiceConnection mConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					if (service != null)
						client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};
			private boolean mBound;

			@Override
			public Messenger getMessenger() {
				return mMessenger;
			}

			// Flags 0: joins the service once it runs, without creating it
			@Override
			public void connect(Context c) {
				mBound = c.bindService(new Intent(c, serviceClass), mConnection, 0);
			}

			@Override
			public void disconnect(Context c) {
				if (mBound)
					c.unbindService(mConnection);
				mBound = false;
			}
		};
	}
}
