/*
 * Builds and renders sketch image objects from one of two sources: image files listed under the
 * sketch_images folder of the app's bundled assets, or rows of a book's SQLite database joined
 * from pages through elements to assets. Each factory returns a list of instances, and each
 * instance keeps either a Context or a book path, the other being null. That choice decides where
 * getBitmap reads the pixels. For database instances the image bytes are not loaded with the list;
 * they are fetched on the first getContent call and cached in the instance, and getBitmap rescales
 * the decoded image when the inherited scale factor is not 1.0.
 */
package com.welbebex.android.qbook.content;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Table name is "assets", and filter is type. 
 */
public class SketchImage extends AbstractVisibleQBookObject {
	
	private static final String TAG = "SketchImage"; 

	/**
	 * Keeps only elements of type 1001 and, through the elements_assets link table, their assets;
	 * rows come back ordered by page number, so the returned list is in page order.
	 */
	private static final String SKETCH_IMAGES_SQL_STR = "SELECT a.id, p.page_number, a.identifier, a.type, a.scale, " +
			" a.width, a.height, a.content " +
			"FROM pages p, elements e, elements_assets ea, assets a " +
			"WHERE e.type = 1001 AND p.id = e.page_id AND e.id = ea.element_id AND a.id = ea.asset_id " +
			"ORDER BY p.page_number";
	
	/**
	 * Bound to the object's id; getContent uses it to fetch one asset's bytes.
	 */
	private static final String CONTENT_SQL_STR = "SELECT DISTINCT content FROM assets WHERE id=?"; // Only called when needed
	
	private static final String ASSET_PATH = "sketch_images";
	
	private static final long serialVersionUID = 1001001001004L;
	
	private final String bookPath;
	private final int pageNumber;
	private final String type;
	private final double scale;
	private final Context context;
	
	/**
	 * Lazily filled cache of the image bytes for database instances; stays null until getContent
	 * finds a matching row.
	 */
	private byte[] content;
	
	/**
	 * Getting sketch images from assets
	 * @param scaleFactor
	 * @param width 
	 * @param height 
	 */
	public static List<SketchImage> getSketchImages(Context context, double scaleFactor, double width, double height) {
		List<SketchImage> sketchImages = new ArrayList<SketchImage>();
    	AssetManager assetMgr = context.getAssets();
    	try {
			// Only list can throw IOException here, before any item is added, so on failure the
			// catch leads to an empty list.
			String[] sketchImageNames = assetMgr.list(ASSET_PATH);
	    	// pos starts at 1 and serves as both id and page number, so the third file listed gets
	    	// id 3 on page 3.
	    	int pos = 1;
			for(String sketchImageName : sketchImageNames) {
				Log.i(TAG, "SketchImage " + sketchImageName);
				String extension = "png";
				int dotIndex = sketchImageName.lastIndexOf('.');
				// dotIndex > 0 skips names with no dot or only a leading dot: "cat.jpg" gives
				// "jpg", while "README" or ".hidden" keep the default "png".
				if (dotIndex > 0) {
					extension = sketchImageName.substring(dotIndex + 1);
				}
				SketchImage sketchImage = new SketchImage(context, scaleFactor, pos, pos, sketchImageName, "imgage/" + extension, 1.0, width, height);
				sketchImages.add(sketchImage);
				pos++;
			}
    	} catch (IOException e) {
    		Log.w(TAG, "Error: " +e.toString());
    	}
    	return sketchImages;
	}
	
	/**
	 * Getting sketch images from the book database
	 * @param bookPath
	 * @param scaleFactor
	 */
	public static List<SketchImage> getSketchImages(String bookPath, double scaleFactor) {
		List<SketchImage> sketchImages = new ArrayList<SketchImage>();
    	// Opened read-only; the cursor and database are closed only after every row has been read.
    	SQLiteDatabase db = SQLiteDatabase.openDatabase(bookPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    	Cursor cursor = db.rawQuery(SKETCH_IMAGES_SQL_STR, new String[]{});
    	while(cursor.moveToNext()) {
    		// Columns are read by position, so this order must match the SELECT list in
    		// SKETCH_IMAGES_SQL_STR.
    		int col = 0;
    		int id = cursor.getInt(col++);
    		int pageNumber = cursor.getInt(col++);
    		String indentifier = cursor.getString(col++);
    		String type = cursor.getString(col++);
    		double scale = cursor.getDouble(col++);
    		double width = cursor.getDouble(col++);
    		double height = cursor.getDouble(col++);
    		SketchImage sketchImage = new SketchImage(bookPath, scaleFactor, id, pageNumber, indentifier, type, scale, width, height);
    		sketchImages.add(sketchImage);
    	}
    	cursor.close();
    	db.close();
    	return sketchImages;
	}

	/**
	 * Database-backed instance: context is null, so getBitmap decodes the bytes returned by
	 * getContent.
	 */
	public SketchImage (String bookPath, double scaleFactor, int id, int pageNumber, String identifier, String type, double scale, double width, double height) {
		super(id, identifier, scaleFactor, 0.0, 0.0, width, height);
		this.context = null;
		this.bookPath = bookPath;
		this.pageNumber = pageNumber;
		this.type = type;
		this.scale = scale;
	}
	
	/**
	 * Asset-backed instance: bookPath is null, and getBitmap reads the file named by identifier
	 * under ASSET_PATH without calling getContent.
	 */
	public SketchImage (Context context, double scaleFactor, int id, int pageNumber, String identifier, String type, double scale, double width, double height) {
		super(id, identifier, scaleFactor, 0.0, 0.0, width, height);
		this.context = context;
		this.bookPath = null;
		this.pageNumber = pageNumber;
		this.type = type;
		this.scale = scale;
	}
	
	public int getPageNumber() {
		return pageNumber;
	}
	public String getType() {
		return type;
	}
	public double getScale() {
		return scale;
	}
	public byte[] getContent() {
		// Queries only on the first call; if no row matches the id, content stays null and the
		// next call queries again.
		if (content == null) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(bookPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	    	Cursor cursor = db.rawQuery(CONTENT_SQL_STR, new String[]{String.valueOf(id)});
	    	if(cursor.moveToNext()) {
	    		int col = 0;
	    		content = cursor.getBlob(col++);
	    	}
	    	cursor.close();
	    	db.close();
		}
		return content;
	}
	
	public Bitmap getBitmap() {
		Bitmap bitmap = null;
		if (context == null) {
			// getContent() is evaluated before content.length, so the cache is already filled when
			// its length is read.
			bitmap = BitmapFactory.decodeByteArray(getContent(), 0, content.length);
		} else {
	    	try {
				AssetManager assetMgr = context.getAssets();
	        	InputStream istr = assetMgr.open(ASSET_PATH + "/" + identifier);
	        	bitmap = BitmapFactory.decodeStream(istr);
	        	istr.close();
	    	} catch (IOException e) {
	    		Log.e(TAG, "Error: " +e.toString());
	    		return null;
	    	}
		}
		// Replaces the decoded bitmap by a scaled copy and recycles the original to free its
		// pixels; with scaleFactor 1.0 the decoded bitmap is returned unchanged.
		if(bitmap != null && scaleFactor != 1.0) {
			Bitmap old = bitmap;
			bitmap = Asset.createScaledBitmap(old, scaleFactor);
			old.recycle();
		}
		return bitmap;
	}

}
