// Stand-in for the APK expansion zip-file library: replaces its APKExpansionSupport (opening the
// main and patch expansion files of the app's save directory).
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

	/** Returns null when neither the main nor the patch file exists. */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
			throws IOException {
		String dir = Helpers.getSaveFilePath(ctx);
		File main = new File(dir, Helpers.getExpansionAPKFileName(ctx, true, mainVersion));
		File patch = new File(dir, Helpers.getExpansionAPKFileName(ctx, false, patchVersion));
		String mainPath = main.exists() ? main.getPath() : null;
		String patchPath = patch.exists() ? patch.getPath() : null;
		if (mainPath == null && patchPath == null) {
			return null;
		}
		return new ZipResourceFile(mainPath, patchPath);
	}
}
