package com.welbebex.android.qbook.content;

public class ParagraphAttribute extends AbstractQbookObject {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The codes are the values stored in the alignment field.
	 */
	public static enum ALIGNEMNT {
		LEFT(0),
		RIGHT(1),
		CENTER(2),
		JUSTIFIED(3);
		
		private int code;
		
		ALIGNEMNT(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}
		
	}
	/**
	 * asset id for this attribute 
	 */
	private int assetId;

	/**
	 * a location in characters of the first affected character
	 */
	private int location;

	/**
	 * a length of location for this attribute
	 */
	private int length;
	
	/**
	 * one of the ALIGNEMNT enum values
	 */
	private int alignment;
	
	/**
	 * an indentation of first paragraph line 
	 */
	private int indentFirst;
	
	/**
	 * indentation of paragraph head, that is left space 
	 */
	private int indentHead;
	
	/**
	 * indentation of paragraph tail (right space)  
	 */
	private int indentTail;
	
	public ParagraphAttribute(int id, int assetId, int location, int length, 
			int alignment, int indentFirst, int indentHead, int indentTail) {
		super(id);
		this.assetId = assetId;
		this.location = location;
		this.length = length;
		this.alignment = alignment;
		this.indentFirst = indentFirst;
		this.indentHead = indentHead;
		this.indentTail = indentTail;
	}

	public int getAssetId() {
		return assetId;
	}

	public void setAssetId(int assetId) {
		this.assetId = assetId;
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public int getIndentFirst() {
		return indentFirst;
	}

	public void setIndentFirst(int indentFirst) {
		this.indentFirst = indentFirst;
	}

	public int getIndentHead() {
		return indentHead;
	}

	public void setIndentHead(int indentHead) {
		this.indentHead = indentHead;
	}

	public int getIndentTail() {
		return indentTail;
	}

	public void setIndentTail(int indentTail) {
		this.indentTail = indentTail;
	}

}
