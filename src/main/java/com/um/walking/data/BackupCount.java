package com.um.walking.data;

/**
 * The phone's numbers of messages, contacts, calls and apps, kept as the strings the XML holds.
 */
public class BackupCount {
	/**
	 * Each value is the element text, unparsed. A field stays null when its element is missing.
	 */
	private String sms;
	private String contact;
	private String calllog;
	private String app;

	public String getSms() {
		return sms;
	}

	public void setSms(String sms) {
		this.sms = sms;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getCalllog() {
		return calllog;
	}

	public void setCalllog(String calllog) {
		this.calllog = calllog;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}
}
