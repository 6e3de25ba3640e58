/*
 * Represents one media asset of a page element (text or image) and loads its heavy data lazily
 * from the book's SQLite file. The path is element, then page, then book, then bookPath. Each lazy
 * getter opens its own read-only connection, runs one query, caches the result in a field and
 * closes cursor and database in finally blocks. Bitmaps are decoded from the stored blob and
 * scaled by scaleFactor plus extraScale, or to an exact size. Text assets also yield per-range
 * text and paragraph attributes, and fonts are shared through Font's static maps.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class Asset extends AbstractVisibleQBookObject {

	private static final String PARAGRAPH_ATTRIBUTES_SQL_STR = "SELECT  * from paragraph_attributes WHERE asset_id=?";
	private static final String TEXT_ATTRIBUTES_SQL_STR = "SELECT  * from text_attributes WHERE asset_id=?";
	private static final String FONT_FILENAME_SQL_STR = "SELECT  filename from assets WHERE identifier=?";

	private static final long serialVersionUID = 1001001001004L;

	/**
	 * Added on top of scaleFactor in getBitmap(); zero by default, so only scaleFactor applies
	 * until setExtraScale is called.
	 */
	private double extraScale = 0d;

	public static Bitmap createScaledBitmap(Bitmap input, double scale) {

		int imageWidth = input.getWidth();
		int imageHeight = input.getHeight();

		// Create a matrix for the scaling and add the scaling data
		Matrix matrix = new Matrix();
		// Uniform scale on both axes with filtering; for example, 200x100 at 1.5 becomes 300x150.
		matrix.postScale((float) scale, (float) scale);

		Bitmap newBitmap = Bitmap.createBitmap(input, 0, 0, imageWidth, imageHeight, matrix, true);

		// createBitmap may return the input itself; only recycle it when a new bitmap was made
		if (input != newBitmap) {
			input.recycle();
		}
		return newBitmap;
	}

	public static Bitmap createScaledBitmap(Bitmap input, int newWidth, int newHeight) {

		int imageWidth = input.getWidth();
		int imageHeight = input.getHeight();

		// Create a matrix for the scaling and add the scaling data
		Matrix matrix = new Matrix();
		// Independent x and y factors, so the aspect ratio is not kept; for example, 200x100 to
		// 100x100 gives factors 0.5 and 1.0.
		matrix.postScale((float) newWidth / (float) imageWidth, (float) newHeight / (float) imageHeight);


		Bitmap newBitmap = Bitmap.createBitmap(input, 0, 0, imageWidth, imageHeight, matrix, true);

		// createBitmap may return the input itself; only recycle it when a new bitmap was made
		if (input != newBitmap) {
			input.recycle();
		}
		return newBitmap;
	}

	private final Element element;
	private final String type;
	private final double duration;
	private final double scale;
	private final String filename;
	/**
	 * Null until getContent() fills it from the database; a constructor value skips the query.
	 */
	private byte[] content;
	private String additionalInfo;
	
	/**
	 * Of the rows for this id with scale below 2, the lowest scale comes first, and getContent()
	 * takes only that row.
	 */
	private static final String CONTENT_SQL_STR = "SELECT DISTINCT content FROM assets WHERE id=? and scale < 2 ORDER BY scale";


	public Asset(int id, String identifier, Element element, String type, double scaleFactor, double width, double height, double duration, double scale,
			String filename, byte[] content, String additionalInfo) {
		super(id, identifier, scaleFactor, 0, 0, width, height);
		this.element = element;
		this.type = type;
		this.duration = duration;
		this.scale = scale;
		this.filename = filename;
		this.content = content;
		this.additionalInfo = additionalInfo;
	}

	public String getType() {
		return type;
	}

	public double getDuration() {
		return duration;
	}

	public double getScale() {
		return scale;
	}

	public String getFilename() {
		return filename;
	}

	public double getExtraScale() {
		return extraScale;
	}
	
	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setExtraScale(double extraScale) {
		this.extraScale = extraScale;
	}

	/**
	 * Loads on first call and caches; if no row matches, content stays null and each later call
	 * queries again.
	 */
	public byte[] getContent() {
		if (content == null) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(element.getPage().getBook().bookPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS
					| SQLiteDatabase.OPEN_READONLY);
			try {
			Cursor cursor = db.rawQuery(CONTENT_SQL_STR,
					new String[] { String.valueOf(id) });
			try {
				if (cursor.moveToNext()) {
					int col = 0;
					content = cursor.getBlob(col++);
				}
			} finally {
				cursor.close();
			}
			} finally {
				db.close();
			}
		}
		return content;
	}

	public String getText() {
		if (type.startsWith("text")) {
			// Decodes with the platform default charset, so the stored bytes must be in that
			// encoding to read correctly.
			return new String(getContent(), Charset.defaultCharset());
		}
		// Non-text assets get a marker string, not an exception.
		return "Error: " + type;
	}

	/**
	 * Returns null for non-image types and for images with no stored content; a scaleFactor of 1
	 * skips scaling even when extraScale is set.
	 */
	public Bitmap getBitmap() {
		Bitmap bm = null;
		if (type.startsWith("image") && getContent() != null) {

			bm = BitmapFactory.decodeByteArray(getContent(), 0, content.length);
			// A factor of exactly 1 skips scaling; otherwise the total scale is scaleFactor plus
			// extraScale, so 1.25 and 0.25 give 1.5.
			if (scaleFactor != 1) {
				Bitmap scaledBM = createScaledBitmap(bm, scaleFactor + extraScale);
				// At a scale of one in all, createScaledBitmap returns bm itself, which stays in use.
				if (scaledBM != bm) {
					bm.recycle();
				}
				bm = scaledBM;
			}
		}
		return bm;
	}
	
	/**
	 * Rescales only when the decoded size differs from the requested width and height; returns
	 * null for images with no stored content.
	 */
	public Bitmap getBitmap(int width, int height) {
		Bitmap bm = null;
		if (type.startsWith("image") && getContent() != null) {

			bm = BitmapFactory.decodeByteArray(getContent(), 0, content.length);
			if (width != bm.getWidth() || height != bm.getHeight()) {
				Bitmap scaledBM = createScaledBitmap(bm, width, height);
				bm.recycle();
				bm = scaledBM;
			}
		}
		return bm;
	}

	public String getContentUrlString() {
		// The path is the book file path followed by the asset id
		return element.getPage().getBook().bookPath + "/" + id;
	}

	/**
	 * Stays null for non-text assets; for text it is filled once and then reused.
	 */
	List<TextAttribute> textAttributes = null;

	public List<TextAttribute> getTextAttributes() {
		if (type.startsWith("text")) {
			if (textAttributes == null) {
				// Column reads below rely on the table's column order, since the query uses SELECT
				// *.
				SQLiteDatabase db = SQLiteDatabase.openDatabase(element.getPage().getBook().bookPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS
						| SQLiteDatabase.OPEN_READONLY);
				try {
				Cursor cursor = db.rawQuery(TEXT_ATTRIBUTES_SQL_STR, new String[] { String.valueOf(id) });
				try {
					textAttributes = new ArrayList<TextAttribute>();
					while (cursor.moveToNext()) {
						int col = 0;
						int id = cursor.getInt(col++);
						int assetId = cursor.getInt(col++);
						int indexLocation = cursor.getInt(col++);
						int indexLength = cursor.getInt(col++);
						int fontId = cursor.getInt(col++);
						String fontIdentifier = cursor.getString(col++);
						double fontSize = cursor.getDouble(col++);
						double lineSpacing = cursor.getDouble(col++);
						String color = cursor.getString(col++);
						// Looks up the font by numeric id among loaded fonts first, then by
						// identifier among unloaded ones, and only then queries the database.
						Font font = Font.loadedFonts.get(fontId);
						if (font == null) {
							font = Font.unloadedFonts.get(fontIdentifier);
							if (font == null) {

								// Uses the same open connection to find the font file name by its
								// identifier; if no row matches, the name stays null.
								Cursor findCursor = db.rawQuery(FONT_FILENAME_SQL_STR, new String[] { fontIdentifier });
								String fontFileName = null;
								try {
									if (findCursor.moveToNext()) {
										fontFileName = findCursor.getString(0);
									}
								} finally {
									findCursor.close();
								}

								// Registers the new font in the shared unloaded map, so later
								// attributes with the same identifier reuse this instance and skip
								// the query.
								font = new Font(0, fontIdentifier, fontFileName);
								Font.unloadedFonts.put(fontIdentifier, font);
							}
						}

						TextAttribute currentTextAttribute = new TextAttribute(id, this, indexLocation, indexLength, font, fontSize, color);
						textAttributes.add(currentTextAttribute);
						// Each attribute copies the asset's current scaleFactor when it is loaded;
						// later changes to the asset do not reach cached attributes.
						currentTextAttribute.scaleFactor = scaleFactor;
					}
				} finally {
					cursor.close();
				}
				} finally {
					db.close();
				}
			}

		}
		return textAttributes;
	}

	/**
	 * Same lazy rule as textAttributes: null for non-text assets, loaded once for text.
	 */
	List<ParagraphAttribute> paragraphAttributes = null;

	public List<ParagraphAttribute> getParagraphAttributes() {
		if (type.startsWith("text")) {
			if (paragraphAttributes == null) {
				SQLiteDatabase db = SQLiteDatabase.openDatabase(element.getPage().getBook().bookPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS
						| SQLiteDatabase.OPEN_READONLY);
				try {
				// SELECT * again, so the eight positional reads depend on the table's column
				// order.
				Cursor cursor = db.rawQuery(PARAGRAPH_ATTRIBUTES_SQL_STR, new String[] { String.valueOf(id) });
				try {
					paragraphAttributes = new ArrayList<ParagraphAttribute>();
					while (cursor.moveToNext()) {
						int col = 0;
						int id = cursor.getInt(col++);
						int assetId = cursor.getInt(col++);
						int indexLocation = cursor.getInt(col++);
						int indexLength = cursor.getInt(col++);
						int alignment = cursor.getInt(col++);
						int indentFirstLine = cursor.getInt(col++);
						int indentHead = cursor.getInt(col++);
						int indentTail = cursor.getInt(col++);
						ParagraphAttribute currentParagraphAttribute = new ParagraphAttribute(id, assetId, indexLocation, indexLength, alignment, indentFirstLine, indentHead,
								indentTail);

						paragraphAttributes.add(currentParagraphAttribute);
						currentParagraphAttribute.scaleFactor = scaleFactor;
					}
				} finally {
					cursor.close();
				}
				} finally {
					db.close();
				}
			}
		}
		return paragraphAttributes;

	}

	/**
	 * Reads the first nine columns in fixed order from the current row, so the caller must have
	 * moved the cursor onto a row first. Content is left null for lazy loading, and scaleFactor
	 * starts at 1.
	 */
	public static Asset GetAssetFromCursor(Cursor cursor, Element element) {
		int col = 0;
		int id = cursor.getInt(col++);
		String identifier = cursor.getString(col++);
		String type = cursor.getString(col++);
		double width = cursor.getDouble(col++);
		double height = cursor.getDouble(col++);
		double duration = cursor.getDouble(col++);
		double scale = cursor.getDouble(col++);
		String filename = cursor.getString(col++);
		String additionalInfo = cursor.getString(col++);

		return new Asset(id, identifier, element, type, 1, width, height, duration, scale, filename, null, additionalInfo);
	}
}
