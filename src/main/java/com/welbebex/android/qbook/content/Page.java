package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welbebex.android.qbook.activities.QbookMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An Page instance represents a single page in a consumer book.
 * 
 */
public class Page extends AbstractVisibleQBookObject {
	
	private static final long serialVersionUID = 1001001001010L;
	/**
	 * SELECT * over three tables relies on the columns of elements coming first, in the order
	 * loadElements reads them.
	 */
	private static final String ELEMENTS_SQL_STR = 
		"SELECT * FROM elements e, elements_filters ef, filters f " +
		"WHERE page_id = ? AND f.name = ? AND e.id = ef.element_id AND f.id=ef.filter_id " +
		"ORDER BY z_order DESC, loading_priority DESC";
	
	/**
	 * The Book containing this page
	 */
	private Book book;
	
	/**
	 * the number of the page within the parent Book
	 */
	private int pageNr;
	
	
	
	/**
	 * elements on page (Example includes text, video, audio)
	 */
	private List<Element> elements = null;
	
	/**
	 * Only the package can construct pages.
	 */
	Page(int id, String identifier, Book book, int pageNr, 
			double globalScaleFactor, double x, double y, double width, double height) {
		super(id, identifier, globalScaleFactor, x, y, width, height);
		this.book = book;
		this.pageNr = pageNr;
	}
	
	public Book getBook() {
		return book;
	}

	public int getPageNr() {
		return pageNr;
	}

	public List<Element> getElements() {
		return elements;
	}

	public void setElements(List<Element> elements) {
		this.elements = elements;
	}

	/**
	 * Load the elements for this page for a given filter
	 * @param filterName
	 * @param activity if not null add the float video zone to be handled by this activity
	 * 
	 */
	public void loadElements(SQLiteDatabase db, String filterName, QbookMainActivity activity) {
		
		// in case they already loaded, do nothing
		if (elements != null) return;
		
		// elements.id and page_id are read by position, while additional_info is looked up by
		// name.
		Cursor cursor = db.rawQuery(
				ELEMENTS_SQL_STR, 
				new String[]{String.valueOf(getId()), filterName});
		
		ArrayList<Element> elements = new ArrayList<Element>();
		
		while(cursor.moveToNext()) {
			int colId = 0;
			int id = cursor.getInt(colId++);
			String identifier = cursor.getString(colId++);
			int type = cursor.getInt(colId++);
			int pageId = cursor.getInt(colId++);
			int zOrder = cursor.getInt(colId++);
			double x = cursor.getDouble(colId++);
			double y = cursor.getDouble(colId++);
			double width = cursor.getDouble(colId++);
			double height = cursor.getDouble(colId++);
			double rotationAngle = cursor.getDouble(colId++);
			int loadingPriority = cursor.getInt(colId++);
			double scale = cursor.getDouble(colId++);
			boolean hidden = (0 == cursor.getInt(colId++)) ? false : true;
			
			int additionalInfoIndex = cursor.getColumnIndex("additional_info");
			String additinoalInfo = cursor.getString(additionalInfoIndex);

			
			// Rows whose page_id does not match are skipped.
			if (getId() == pageId) {
				Element element = new Element(id, identifier, type, this, zOrder,
						scaleFactor, x, y, width, height, rotationAngle, 
						loadingPriority, scale, hidden, additinoalInfo);
				// Assets are loaded right away for each element, so the first call does all of the
				// database work for the page.
				element.loadAssets(db);
				elements.add(element);
				// With several partial video holders on a page, the activity ends up with the last
				// one in query order.
				if (element.getType() == Element.TYPE_PARTIAL_VIDEO_HOLDER 
						&& activity != null) {
					activity.setFloatVideoElement(element);
				}
			}
		}
		
		cursor.close();
		
		setElements(elements);
	}

	/**
	 * The copy shares no element list with this page. Its Book is a new instance that holds only
	 * the metadata, not the page list.
	 */
	public Page createPageCopyForPaint() {
		Book book = getBook();
		
		Book bookClone = new Book(book.getBookPath(), book.getId(), book.getTitle(), book.getDescription(), 
				book.getBaseHeight(), book.getBaseWidth(), book.getVersion(), book.getVersionName());

		Page p = new Page(id, identifier, bookClone, pageNr,
				scaleFactor, x, y, width, height);
		return p;
	}
	
	public void unloadElements() {
		elements = null;
	}
}
