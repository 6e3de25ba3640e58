/*
 * Registers the fonts a book uses in a static table keyed by asset id. loadFonts opens the book
 * file read-only and finds each asset whose identifier matches a font name in text_attributes.
 * Each font file is placed in the book file's directory. If the file is missing, its bytes are
 * read from the asset's content blob and written out first. Errors are logged and never rethrown.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

public class Font extends AbstractQbookObject {
	private final static String TAG = "qbook.Font";
	
	private static final long serialVersionUID = 1001001001023L;
	
	private final String fontname;
	private final String filename;

	/**
	 * The table is shared by all books; a repeat loadFonts replaces entries that have the same
	 * asset id.
	 */
	public static final Hashtable<Integer, Font> loadedFonts =  new Hashtable<Integer, Font>();
	public static final Hashtable<String, Font> unloadedFonts =  new Hashtable<String, Font>();

	private static final String FONT_CONTENT_SQL_STRING = 
		"SELECT content from  assets where id=?";
	
	private static final String FONT_SQL_STRING = 
		"SELECT DISTINCT a.id, ta.font_name, a.filename " +
		"from text_attributes ta, assets a where a.identifier = ta.font_name";
	
	public static void loadFonts(Book book) { 
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			db = SQLiteDatabase.openDatabase(book.getBookPath(), null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			// Font files are resolved against the directory that holds the book file.
			File path = new File(book.getBookPath());

			File parentPath = path.getParentFile();

			cursor = db.rawQuery( FONT_SQL_STRING,
					new String[] {});
			
			while(cursor.moveToNext()) {
				int colId = 0;
				int id = cursor.getInt(colId++);
				String fontname = cursor.getString(colId++);
				String filename = cursor.getString(colId++);
				
				File fontFile = new File(parentPath, filename);
				Font font = new Font(id, fontname, fontFile.getAbsolutePath());
				
				// extract the font from the database unless it was dumped before
				if (!fontFile.exists()) {
					Cursor contentCursor = db.rawQuery( FONT_CONTENT_SQL_STRING,
							new String[] {String.valueOf(id)});
					try {
					if (contentCursor.moveToNext()) {
						byte[] fontContent = contentCursor.getBlob(0);
						
						// The font is registered only when its file was written whole.
						if (dumpFontToFile(fontFile.getAbsolutePath(), fontContent)) {
							Font.loadedFonts.put(id, font);
						}
					}
					else {
						Log.w(TAG, "Load font " + fontname + " not possible - no content found");
					}
					}
					catch (Exception e) {
						Log.e(TAG, "Load font " + fontname + " error: " + e.getMessage());
					}
					finally {
						contentCursor.close();
					}
				}
				else {
					Font.loadedFonts.put(id, font);
				}
				Log.i(TAG, "Load font " + fontname + " done");
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
		finally {
			if (cursor != null)
				try {cursor.close();} catch (Exception e1) {}
			if (db != null)
				try {db.close();} catch (Exception e1) {}
		}
	}

	/**
	 * loadFonts passes an absolute file path as the filename.
	 */
	public Font(int id, String fontname, String filename) {
		super(id);
		this.fontname = fontname;
		this.filename = filename;
	}

	public String getFontname() {
			return fontname;
		}

	public String getFilename() {
			return filename;
		}

	/**
	 * Overwrites any existing file. Errors are logged and never rethrown to the caller; a file
	 * not written whole is deleted and false returned.
	 */
	private static boolean dumpFontToFile(String filename, byte[] fontContent) {
		FileOutputStream fos = null;
		try {
			Log.i(TAG, "Save font to " + filename);
			fos = new FileOutputStream(filename);
			fos.write(fontContent);
			fos.close();
			return true;
		}
		catch (Exception e){
			Log.e(TAG, "dumpFontToFile: " + e.getMessage());
			if (fos != null)
				try {fos.close();} catch (Exception e1) {}
			// Deleting the part-written file keeps the exists check in loadFonts from later
			// treating it as complete and registering it without extraction.
			new File(filename).delete();
			return false;
		}
	}
}
