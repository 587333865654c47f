package com.um.walking.data;

/**
 * One installed app as the backup XML holds it; tag 1 marks a user app, sour its apk.
 */
public class App {
	/**
	 * All fields are strings copied verbatim to and from the backup XML. Each stays null when its
	 * element is absent.
	 */
	private String tag;
	private String name;
	private String code;
	private String size;
	private String sour;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getSour() {
		return sour;
	}

	public void setSour(String sour) {
		this.sour = sour;
	}
}
