// Stand-in for the expansion downloader library's Helpers (not served by Maven Central): expansion file names and places.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	// <external storage>/Android/obb/<package>/<name>, where HundredRenderer.initializeNative reads
	public static String generateSaveFileName(Context c, String fileName) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + c.getPackageName() + "/" + fileName;
	}

	// True when the file is there with exactly that size; a file of another size is deleted when asked
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File f = new File(generateSaveFileName(c, fileName));
		if (!f.exists())
			return false;
		if (f.length() == fileSize)
			return true;
		if (deleteFileOnMismatch)
			f.delete();
		return false;
	}
}
