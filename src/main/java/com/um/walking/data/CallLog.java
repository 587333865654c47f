/*
 * Holds one call's fields as text: CallLogParse fills them from XML and CallLogBackup.insertCall
 * reads them back.
 */
package com.um.walking.data;

/**
 * One call as the backup XML holds it.
 */
public class CallLog {
	/**
	 * Read from the XML but not written into the provider by insertCall, which lets the provider
	 * assign the row id.
	 */
	private String id;
	private String number;
	private String date;
	private String type;
	private String duration;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
}
