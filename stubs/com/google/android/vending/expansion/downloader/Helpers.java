// Stand-in for the APK expansion-file downloader library: replaces its Helpers (file names and paths).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	public static String getSaveFilePath(Context c) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
	}

	public static String generateSaveFileName(Context c, String fileName) {
		return getSaveFilePath(c) + "/" + fileName;
	}

	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(generateSaveFileName(c, fileName));
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}
}
