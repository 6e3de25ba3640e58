// Stand-in for the APK expansion zip-file library: replaces its ZipResourceFile. Reading is
// handed on to java.util.zip.ZipFile; entries of a patch file override those of the main file.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

	public static final class ZipEntryRO {
		public String mFileName;
		public long mCompressedLength;
		final ZipFile mZipFile;
		final ZipEntry mEntry;

		ZipEntryRO(ZipFile zipFile, ZipEntry entry) {
			mZipFile = zipFile;
			mEntry = entry;
			mFileName = entry.getName();
			mCompressedLength = entry.getCompressedSize();
		}
	}

	private final Map<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

	/** Either path may be null; patch entries override main entries of the same name. */
	public ZipResourceFile(String mainFileName, String patchFileName) throws IOException {
		addFile(mainFileName);
		addFile(patchFileName);
	}

	private void addFile(String fileName) throws IOException {
		if (fileName == null) {
			return;
		}
		// Kept open for as long as this object hands out streams.
		ZipFile zipFile = new ZipFile(fileName);
		Enumeration<? extends ZipEntry> e = zipFile.entries();
		while (e.hasMoreElements()) {
			ZipEntry entry = e.nextElement();
			if (!entry.isDirectory()) {
				mEntries.put(entry.getName(), new ZipEntryRO(zipFile, entry));
			}
		}
	}

	public ZipEntryRO[] getAllEntries() {
		return mEntries.values().toArray(new ZipEntryRO[0]);
	}

	public InputStream getInputStream(String assetPath) throws IOException {
		ZipEntryRO entry = mEntries.get(assetPath);
		if (entry == null) {
			return null;
		}
		return entry.mZipFile.getInputStream(entry.mEntry);
	}
}
