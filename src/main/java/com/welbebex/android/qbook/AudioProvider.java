/*
 * Serves a stored audio blob to other components as a read-only file descriptor, through openFile
 * only. The URI path names a SQLite database file, and the "id" query parameter selects a row of
 * its assets table. On the first request for an id, the blob is written to the app cache as
 * id.mp4, and later requests open that cached file directly without touching the database. getType
 * always reports audio/mpeg, and the other provider operations do nothing, returning 0 or null.
 */
package com.welbebex.android.qbook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class AudioProvider extends ContentProvider {

	private static final String TAG = "AudioProvider";

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "audio/mpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {

		ParcelFileDescriptor fileDescriptor = null;
		SQLiteDatabase db = null;

		try {

			Log.d(TAG, "uri: " + uri.toString());

			// A missing id still builds a name, because string concatenation turns null into
			// "null", giving null.mp4.
			String id = uri.getQueryParameter("id");
			Log.d(TAG, "id = " + id);

			// The audio asset is extracted once into the cache and reused
			File cacheDir = this.getContext().getCacheDir();
			File cachedFile = new File(cacheDir, id + ".mp4");
			// The canonical paths are compared so an id that climbs out of the cache, such as
			// "../x", resolves outside it and fails the prefix test. Appending the separator stops
			// a sibling directory such as "cache2" from matching the prefix "cache".
			if (!cachedFile.getCanonicalPath().startsWith(
					cacheDir.getCanonicalPath() + File.separator)) {
				throw new FileNotFoundException("Invalid id: " + id);
			}

			if (!cachedFile.exists()) {
				// The database location is the URI path itself, not the authority or the id.
				File dbFile = new File(uri.getPath());
				Log.d(TAG, dbFile.getPath());
				// NO_LOCALIZED_COLLATORS lets a plain SQLite file without an android_metadata
				// locale table open read-only.
				db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),
						null, SQLiteDatabase.OPEN_READONLY
								| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				String query = "select distinct content from assets where id=?";
				String[] args = new String[] { id };
				Cursor cursor = db.rawQuery(query, args);
				try {
				// With no matching row the cache file is never created, because the output stream
				// is opened only after this check.
				if (!cursor.moveToFirst()) {
					throw new FileNotFoundException("No results from query");
				}

				// Once written, the file is reused on later calls without rereading the database,
				// so a stale cache file is served as-is; a file that could not be written whole
				// is deleted.
				BufferedOutputStream output = new BufferedOutputStream(
						new FileOutputStream(cachedFile));
				try {
					// Only column 0 of the first row is written; "distinct" folds identical blobs
					// into one row.
					output.write(cursor.getBlob(0));
					output.close();
				} catch (Exception e) {
					cachedFile.delete();
					output.close();
					throw e;
				}
				} finally {
					cursor.close();
				}
			}

			// Reached both after a fresh extraction and on a cache hit.
			fileDescriptor = ParcelFileDescriptor.open(cachedFile,
					ParcelFileDescriptor.MODE_READ_ONLY);

		} catch (Exception e) {
			// Every failure, including SQLite errors and the IOException from getCanonicalPath,
			// reaches the caller as a FileNotFoundException that keeps only the message.
			Log.e(TAG, e.getMessage());
			throw new FileNotFoundException(e.getMessage());
		} finally {
			// db is opened only on a cache miss, so it stays null when the cached file already
			// existed.
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}

		return fileDescriptor;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
