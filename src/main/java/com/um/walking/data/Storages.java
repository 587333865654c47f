/*
 * Holds total and available space for internal storage and the SD card as strings. Values are kept
 * exactly as set, with no conversion or validation. The caller decides the units.
 */
package com.um.walking.data;

public class Storages {
	private String mobile_all; // 内置存储器总空间
	private String mobile_availale; // 内置存储器可用空间
	private String sd_all; // SD卡总空间
	private String sd_availale; // SD卡可用空间

	public String getMobile_all() {
		return mobile_all;
	}

	public void setMobile_all(String mobileAll) {
		this.mobile_all = mobileAll;
	}

	public String getMobile_availale() {
		return mobile_availale;
	}

	public void setMobile_availale(String mobileAvailale) {
		this.mobile_availale = mobileAvailale;
	}

	public String getSd_all() {
		return sd_all;
	}

	public void setSd_all(String sdAll) {
		this.sd_all = sdAll;
	}

	public String getSd_availale() {
		return sd_availale;
	}

	public void setSd_availale(String sdAvailale) {
		this.sd_availale = sdAvailale;
	}
}
