/*
 * Opens a book file (a SQLite database) and builds the Book with its ordered pages. openBook reads
 * the single book row, derives a screen-fit scale, then creates one Page per page row, all sharing
 * that scale. Other content classes use bookPath to reopen the same database lazily.
 * getAutoPlayPageDurations derives, once per book, the longest text-timing total per page and
 * caches it.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Book extends AbstractQbookObject {

	private static final String TAG = "Book";

	private static final long serialVersionUID = 1001001001008L;

	private static final String BOOK_SQL_STR = "SELECT DISTINCT * FROM BOOKS";
	private static final String PAGES_SQL_STR = "SELECT  * FROM PAGES WHERE book_id=? ORDER BY page_number";

	/**
	 * The inner query sums text_timings durations per page and type-300 element. The outer query
	 * keeps, per page number, the largest sum; SQLite's bare-column rule with max() takes the
	 * element_id from that row.
	 */
	private static final String MAX_PAGES_TEXT_DURATION_SQL_STR = "select x.page_number as id, x.element_id as element_id, max(sum) from (select p.page_number , e.id as element_id, sum(tt.duration) as sum from  "
			+ "pages p,  " + "elements e, " + "text_timings tt  " + "where e.type = 300 " + "AND e.page_id = p.id " + "AND tt.element_id = e.id  " + "group by p.page_number, e.id "
			+ "order by sum) x " + "group by x.page_number";

	/**
	 * Returns null if the books table has no rows; the database is closed on every path.
	 */
	public static Book openBook(String qBookPath, float screenWidth, float screenHeight) {

		SQLiteDatabase db = SQLiteDatabase.openDatabase(qBookPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		Book book = null;
		try {
		Cursor cursor = db.rawQuery(BOOK_SQL_STR, new String[] {});
		try {
			if (cursor.moveToNext()) {
				int col = 0;
				int id = cursor.getInt(col++);
				String title = cursor.getString(col++);
				String description = cursor.getString(col++);
				int baseWidth = cursor.getInt(col++);
				int baseHeight = cursor.getInt(col++);
				int version = cursor.getInt(col++);
				String versionName = cursor.getString(col++);
				book = new Book(qBookPath, id, title, description, baseHeight, baseWidth, version, versionName);

				// Fits the base layout inside the screen by taking the smaller axis ratio; for a
				// 1280x800 screen and 1024x768 base, 1.25 and about 1.042 give about 1.042.
				double scaleW = screenWidth / baseWidth;
				double scaleH = screenHeight / baseHeight;
				book.scaleFactor = Math.min(scaleW, scaleH);
				Log.i(TAG, "scaleFactor is " + book.scaleFactor + " (w: " + scaleW + " h: " + scaleH + ")");
			}
		} finally {
			cursor.close();
		}

		// Pages are loaded only after a book row was found, because their query needs the book id.
		if (book != null) {
			// Get the pages.
			cursor = db.rawQuery(PAGES_SQL_STR, new String[] { String.valueOf(book.getId()) });
			List<Page> pages = new ArrayList<Page>();
			try {
				while (cursor.moveToNext()) {
					int col = 0;
					int id = cursor.getInt(col++);
					String identifier = cursor.getString(col++);
					int bookId = cursor.getInt(col++);
					int baseWidth = cursor.getInt(col++);
					int baseHeight = cursor.getInt(col++);
					int pageNumber = cursor.getInt(col++);

					// Keeps only rows whose book_id matches; each page gets the book's scaleFactor
					// and keeps the page_number order from the query.
					if (book.getId() == bookId) {
						Page newPage = new Page(id, identifier, book, pageNumber, book.scaleFactor, 0, 0, baseWidth, baseHeight);
						pages.add(newPage);
					}
				}
			} finally {
				cursor.close();
			}

			book.setPages(pages);
		}

		} finally {
			db.close();
		}
		return book;
	}

	String bookPath = null;

	private String title = null;
	private String description = null;

	List<Page> pages = null;
	/**
	 * Null until getAutoPlayPageDurations() first runs; it is keyed by page number.
	 */
	Map<Integer, AutoPlayPageDuration> autoPlayPageDurationsMap = null;

	int baseHeight;
	int baseWidth;
	int version;
	String versionName;

	public Book(String bookPath, int id, String title, String description, int baseHeight, int baseWidth, int version, String versionName) {
		super(id);
		this.bookPath = bookPath;
		this.title = title;
		this.description = description;
		this.baseHeight = baseHeight;
		this.baseWidth = baseWidth;
		this.version = version;
		this.versionName = versionName;
	}

	public void setPages(List<Page> pages) {
		this.pages = pages;
	}

	public List<Page> getPages() {
		return pages;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		// Requires pages to be set first, as openBook does.
		return this.title + " (" + pages.size() + " pages)";
	}

	public String getBookPath() {
		return bookPath;
	}

	public int getBaseHeight() {
		return baseHeight;
	}

	public int getBaseWidth() {
		return baseWidth;
	}

	public int getVersion() {
		return version;
	}

	public String getVersionName() {
		return versionName;
	}

	/**
	 * Built once and cached; later calls return the same map without touching the database.
	 */
	public Map<Integer, AutoPlayPageDuration> getAutoPlayPageDurations() {

		if (this.autoPlayPageDurationsMap == null) {

			SQLiteDatabase db = SQLiteDatabase.openDatabase(bookPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			try {
			Cursor cursor = db.rawQuery(MAX_PAGES_TEXT_DURATION_SQL_STR, new String[] {});
			try {
				autoPlayPageDurationsMap = new Hashtable<Integer, AutoPlayPageDuration>();

				while (cursor.moveToNext()) {
					int col = 0;
					int id = cursor.getInt(col++);
					int elementId = cursor.getInt(col++);
					double duration = cursor.getDouble(col++);

					AutoPlayPageDuration pageDuration = new AutoPlayPageDuration(id, elementId, duration);
					// A repeated page number would replace the earlier entry, but the outer GROUP
					// BY yields one row per page.
					autoPlayPageDurationsMap.put(id, pageDuration);

				}
			} finally {
				cursor.close();
			}
			} finally {
				db.close();
			}
		}
		return autoPlayPageDurationsMap;
	}

}
