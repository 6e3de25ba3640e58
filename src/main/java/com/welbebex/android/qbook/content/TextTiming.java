/*
 * Holds timing data for a character range of an element's text: start and duration, plus the
 * range's location, length, track number, name and an optional command.
 */
package com.welbebex.android.qbook.content;

public class TextTiming extends AbstractQbookObject {

	private static final long serialVersionUID = 10010010010012L;
	
	Element element;
	String name;
	double start;
	double duration;
	int location;
	int length;
	int trackNumber;
	String command;
	
	public TextTiming(int id, Element element, String name, double start, double duration, int location, int length, int trackNumber, String command) {
		super(id);
		this.element = element;
		this.name = name;
		this.start = start;
		this.duration = duration;
		this.location = location;
		this.length = length;
		this.trackNumber = trackNumber;
		this.command = command;
	}

	public Element getElement() {
		return element;
	}

	public String getName() {
		return name;
	}

	public double getStart() {
		return start;
	}

	public double getDuration() {
		return duration;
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
	
	public String getCommand() {
		// A null command is replaced by an empty string and stored, so this getter never returns
		// null.
		if(command == null) {
			command = "";
		}
		return command;
	}
}
