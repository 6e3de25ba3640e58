/*
 * Holds one element's touch interaction settings: whether it can be played, stopped or dragged, a
 * priority and a command string. All values are set once in the constructor and read through
 * getters.
 */
package com.welbebex.android.qbook.content;

public class BasicInteraction extends AbstractQbookObject {

	private static final long serialVersionUID = 1001001001007L;

	private Element element = null;
	private String command = null;
	private boolean playable;
	private boolean stoppable;
	private boolean draggable;
	private int priority;

	/**
	 * Note the parameter order: command comes last here, after priority, though it is declared
	 * second among the fields.
	 */
	public BasicInteraction(int id, Element element, boolean playable, boolean stoppable, boolean draggable, int priority, String command) {
		super(id);
		this.element = element;
		this.playable = playable;
		this.stoppable = stoppable;
		this.draggable = draggable;
		this.priority = priority;
		this.command = command;
	}

	public Element getElement() {
		return element;
	}

	public boolean isPlayable() {
		return playable;
	}

	public boolean isStoppable() {
		return stoppable;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public int getPriority() {
		return priority;
	}

	public String getCommand() {
		return command;
	}

}
