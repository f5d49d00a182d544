// Stand-in for the expansion downloader library's IStub (not served by Maven Central): the client end of the Messenger link.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
	Messenger getMessenger();

	void connect(Context c);

	void disconnect(Context c);
}
