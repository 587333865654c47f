/*
 * Plain holder for one download row: every field has an unchecked getter and setter, and the two
 * MB helpers divide the int byte counts by 1,048,576.
 */
package com.um.walking.market;

/**
 * One ROM download task as the filedownload table keeps it. State: 0 paused, 1 downloading or
 * queued, 2 failed, 3 downloaded.
 */
public class DownloadFileItem {
	private String name;
	/**
	 * Held as an int, so the largest size it can hold is just under 2 GB.
	 */
	private int size;
	private int downloadSize;
	private String osVersion;
	private int state;
	private String url;
	private String savePath;
	private int romId;
	private String source;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public int getRomId() {
		return romId;
	}

	public void setRomId(int romId) {
		this.romId = romId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/** Whole MB, rounded down. */
	public int getSizeOfMb() {
		// Integer division by 1,048,576: 3,000,000 bytes gives 2, and anything below 1,048,576
		// gives 0.
		return size / (1024 * 1024);
	}

	/**
	 * Rounded down the same way, so a task shows 0 MB done until its first full megabyte arrives.
	 */
	public int getDownloadSizeOfMb() {
		return downloadSize / (1024 * 1024);
	}
}
