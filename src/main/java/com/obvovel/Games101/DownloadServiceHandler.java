/*
 * Gives the expansion-file downloader service its licensing public key, its salt bytes, and the
 * receiver class that its alarms target.
 */
package com.obvovel.Games101;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloadServiceHandler extends DownloaderService {
	
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0
    };
				 
	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		// Returns the shared static array itself rather than a copy, so callers must not modify
		// it.
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return DownloadAlarmReceiver.class.getName();
	}
}
