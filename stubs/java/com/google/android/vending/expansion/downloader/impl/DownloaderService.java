// Stand-in for the expansion downloader library's DownloaderService (not served by Maven Central): gets the files' addresses from the licence server and reports its state to the bound client.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
	private int mState; // 0 until the licence server has answered
	private Messenger mClient;

	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
				// a client joining reports the state so far; only a start or a retry asks the licence server
				mClient = msg.replyTo;
				sendState();
			} else if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD) {
				askLicence();
				sendState();
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		askLicence();
		sendState();
		return START_NOT_STICKY;
	}

	// The files' addresses come only with a licence; without one nothing is downloaded
	private void askLicence() {
		if (!LicenceServer.allows(getPackageName(), getPublicKey(), getSALT()))
			mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
	}

	private void sendState() {
		if (mClient == null || mState == 0)
			return;
		try {
			mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_DOWNLOAD_STATE_CHANGED, mState, 0));
		} catch (RemoteException e) {
			mClient = null;
		}
	}
}
