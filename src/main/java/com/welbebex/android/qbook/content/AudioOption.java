/*
 * Carries only the id passed to the superclass; it has no other state.
 */
package com.welbebex.android.qbook.content;

public class AudioOption extends AbstractQbookObject {

	private static final long serialVersionUID = 1001001001005L;

	public AudioOption(int id) {
		super(id);
	}

}
