package com.um.walking.data;

/**
 * One contact's name and number as the backup XML holds them.
 */
public class Contact {
	/**
	 * Kept as the XML text. A field stays null when its element is absent.
	 */
	private String id;
	private String name;
	private String num;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}
}
