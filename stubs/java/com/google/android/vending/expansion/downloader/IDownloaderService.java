// Stand-in for the expansion downloader library's IDownloaderService (not served by Maven Central): the requests Hundred sends to the service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	void requestContinueDownload();

	void onClientUpdated(Messenger clientMessenger);
}
