package com.welbebex.android.qbook.content;

/**
 * A language filter of the book: its filter name and the description shown to the reader.
 */
public class Language {
	private final String name;
	private final String description;

	/**
	 * Both values are stored as given, and null is accepted.
	 */
	public Language(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
