// Stand-in for the expansion downloader library's DownloaderServiceMarshaller (not served by Maven Central): sends the client's requests to the service's Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	// Messages to the service; a client update carries the client's Messenger in replyTo
	public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 1;
	public static final int MSG_CLIENT_UPDATED = 2;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			@Override
			public void requestContinueDownload() {
				send(Message.obtain(null, MSG_REQUEST_CONTINUE_DOWNLOAD));
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Message m = Message.obtain(null, MSG_CLIENT_UPDATED);
				m.replyTo = clientMessenger;
				send(m);
			}

			private void send(Message m) {
				try {
					service.send(m);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
