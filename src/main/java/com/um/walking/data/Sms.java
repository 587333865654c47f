/*
 * Holds one message's six fields as strings, each null until its setter is called; no conversion
 * or checking is done here.
 */
package com.um.walking.data;

/**
 * One message as the backup XML holds it.
 */
public class Sms {
	/**
	 * Getters return the stored reference, so what a setter received comes back unchanged,
	 * including null.
	 */
	private String id;
	private String num;
	private String body;
	private String date;
	private String type;
	private String read;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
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

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}
}
