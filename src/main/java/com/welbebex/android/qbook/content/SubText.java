/*
 * Builds a tree of sub-text objects from a book's SQLite database. GetSubTextFromCursor reads the
 * current row of a sub_texts cursor, then recursively builds one object for each row whose
 * parent_sub_text_id equals this row's id, and finally loads the linked assets row through
 * Asset.GetAssetFromCursor. The same open database and the same Element are handed down to every
 * level, so the caller owns the database and must keep it open until the whole tree is built. The
 * remaining members hold the row's values and return them through getters.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SubText extends AbstractQbookObject {

	private static final long serialVersionUID = 3443204289146418168L;
	private static final String TAG = "SubText"; 
	
	/**
	 * Bound to one sub-text id; selects its direct children only, and deeper levels come from the
	 * recursion.
	 */
	private static final String SUB_TEXTS_CHILDREN_SQL_STR = "SELECT * FROM sub_texts WHERE parent_sub_text_id = ?";
	private static final String ASSETS_SQL_STR = "SELECT  id, identifier, type, width, height, duration, scale, filename, additional_info " +
			" FROM assets WHERE id =? ";
	
	
	/**
	 * Package-private, so classes in this package can read and change these values directly,
	 * bypassing the getters.
	 */
	Element element;
	SubText parent;
	Asset asset;
	int assetId;
	String name;
	int location;
	int length;
	int trackNumber;
	double originX;
	double originY;
	List<SubText> children;
	double x;
	double y;
	double width;
	double height;
	int preRendered;
	int presentationAssetID;
	String command;
	
	
	/**
	 * The children list is stored as given, not copied, so later changes to it show through
	 * getChildren.
	 */
	public SubText(int id, Element element, SubText parent, List<SubText> children, Asset asset, int assetId, String name, int location, int length, int trackNumber, double originX, double originY, 
			double x, double y, double width, double height, int preRendered, int presentationAssetID, String command) {
		super(id);
		this.element = element;
		this.parent = parent;
		this.asset = asset;
		this.assetId = assetId;
		this.name = name;
		this.location = location;
		this.length = length;
		this.trackNumber = trackNumber;
		this.originX = originX;
		this.originY = originY;
		this.children = children;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.preRendered = preRendered;
		this.presentationAssetID = presentationAssetID;
		this.command = command;
	}
	
	/** 
	 *  Query and create the object sub Text with the child
	 */
	static public SubText GetSubTextFromCursor(Cursor cursor, Element pElement, SQLiteDatabase db){
		
		SubText subTextCurrent;
		SubText subTextChild;
		
		Cursor cursorChildren;
		Cursor cursorAsset;
		
		Asset asset;
		
		List<SubText> listSubTextChildren;
		
		int index = 0;
		int id;
		int assetID;
		String name;
		int location;
		int length;
		int track_number;
		double origin_x;
		double origin_y;
		double x;
		double y;
		double width;
		double height;
		int preRendered;
		int presentation_asset_id;
		String command;
		
	
		// LESDONNEES PRINCIPALES
		index = cursor.getColumnIndex("id");
		// Columns are looked up by name, so any cursor returning these sub_texts column names
		// works, such as the SELECT * used for children; the cursor must already be positioned on
		// a row.
		id = cursor.getInt(index);
		
		index = cursor.getColumnIndex("asset_id");
		assetID = cursor.getInt(index);
		
		index = cursor.getColumnIndex("name");
		name = cursor.getString(index);
		
		index = cursor.getColumnIndex("location");
		location = cursor.getInt(index);
		
		index = cursor.getColumnIndex("length");
		length = cursor.getInt(index);
		
		index = cursor.getColumnIndex("track_number");
		track_number = cursor.getInt(index);
		
		index = cursor.getColumnIndex("origin_x");
		origin_x = cursor.getDouble(index);
		
		index = cursor.getColumnIndex("origin_y");
		origin_y = cursor.getDouble(index);
		
		index = cursor.getColumnIndex("x");
		x = cursor.getDouble(index);
		
		index = cursor.getColumnIndex("y");
		y = cursor.getDouble(index);
		
		index = cursor.getColumnIndex("width");
		width = cursor.getDouble(index);
		
		index = cursor.getColumnIndex("height");
		height = cursor.getDouble(index);
		
		index = cursor.getColumnIndex("prerendered");
		preRendered = cursor.getInt(index);
		
		index = cursor.getColumnIndex("presentation_asset_id");
		presentation_asset_id = cursor.getInt(index);
		
		index = cursor.getColumnIndex("command");
		command = cursor.getString(index);
		
		// FIN DONNEES PRINCIPALES
		
		//  PREALABLE
		// - avoir la liste des sub_text enfants
		cursorChildren = db.rawQuery( SUB_TEXTS_CHILDREN_SQL_STR ,new String[]{String.valueOf(id)});
		

		// Children are built depth-first before this object: each child row recurses with its own
		// cursor on the same db, so one children cursor stays open per nesting level until that
		// level finishes.
		listSubTextChildren = new ArrayList<SubText>();
			
		while(cursorChildren.moveToNext()) {
			subTextChild = SubText.GetSubTextFromCursor(cursorChildren , pElement, db);
			listSubTextChildren.add(subTextChild);
    	}
		
		// Closed before the asset query runs, so only the asset cursor is open for the rest of
		// this call.
		cursorChildren.close();
		
		Log.d(TAG, ASSETS_SQL_STR + "-" + assetID);
		
		// EXECUTION DE LA REQUETE
		cursorAsset = db.rawQuery( ASSETS_SQL_STR ,new String[]{String.valueOf(assetID)});
				
		// If no assets row matches, asset stays null while assetId still holds the value read from
		// the row.
		asset = null;
		if(cursorAsset.moveToNext() ) {
			
			asset = Asset.GetAssetFromCursor(cursorAsset, pElement);
		}
		
		// Creation de l'objet SubText courant
		subTextCurrent = new SubText(id, pElement, null , listSubTextChildren, asset, assetID, name , location, length, track_number, origin_x , origin_y, x, y, width, height, preRendered, presentation_asset_id, command);
		
		// Inserts the new object at index 0 of its own children list, so getChildren returns this
		// SubText first, then its child rows in query order; parent is passed as null, so
		// getParent returns null for every object built here.
		subTextCurrent.children.add(0,subTextCurrent);
		
		cursorAsset.close();
		
		return subTextCurrent;
	}

	public Element getElement() {
		return element;
	}

	public SubText getParent() {
		return parent;
	}

	public Asset getAsset() {
		return asset;
	}

	public int getAssetId() {
		return assetId;
	}

	public String getName() {
		return name;
	}

	public int getLocation() {
		return location;
	}

	public int getLength() {
		return length;
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	public double getOriginX() {
		return originX;
	}

	public double getOriginY() {
		return originY;
	}


	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public int getPreRendered() {
		return preRendered;
	}

	public int getPresentationAssetID() {
		return presentationAssetID;
	}

	
	/**
	 * Returns the live list; for objects built by GetSubTextFromCursor its first entry is the
	 * object itself.
	 */
	public List<SubText> getChildren() {
		return children;
	}
	
	
}
