/*
 * Holds one calendar event with read-only getters; only finished has a setter, so a caller can
 * change an event's finished state in place without rebuilding the object.
 */
package com.velnorel.tubaobao.model;

/**
 * 日历中的一个事件（event/calendar）：start为"yyyy-MM-dd HH:mm:ss"，finished为"0"/"1"
 */
public class CalendarEventModel {

	private String id;
	private String title;
	private String start;
	private String finished;
	private String systemTypeCode;
	private String systemTypeLabel;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getStart() {
		return start;
	}

	public String getFinished() {
		return finished;
	}

	public void setFinished(String finished) {
		this.finished = finished;
	}

	public String getSystemTypeCode() {
		return systemTypeCode;
	}

	public String getSystemTypeLabel() {
		return systemTypeLabel;
	}
}
