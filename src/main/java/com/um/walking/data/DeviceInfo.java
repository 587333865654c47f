/*
 * Holds the device identification reply decoded from a list of byte arrays. Element 0 is an
 * integer status and elements 1 to 5 are strings. parseDeciveInfo writes into the object passed as
 * df. When the status is 0, it also stores the device name in the "deviceInfo" preferences file.
 */
package com.um.walking.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.um.walking.GlobalApp;
import com.um.walking.util.NumConverter;

import java.util.List;

public class DeviceInfo {

	private boolean isSucceed;
	private String resultInfo;
	private String brandName;
	private String deviceName;
	private String deviceCode;

	private String brandCode;

	public boolean isSucceed() {
		return isSucceed;
	}

	/**
	 * A status code of 0 means success, and any other value, including a negative one, leaves
	 * isSucceed false.
	 */
	public void setIsSucceed(int isSucceed) {
		this.isSucceed = (isSucceed == 0);
	}

	public String getResultInfo() {
		return resultInfo;
	}

	public void setResultInfo(String resultInfo) {
		this.resultInfo = resultInfo;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getBrandCode() {
		return brandCode;
	}

	public void setBrandCode(String brandCode) {
		this.brandCode = brandCode;
	}

	/**
	 * The list needs at least six elements, or get throws IndexOutOfBoundsException. Fields are
	 * written to df, so the receiver's own fields stay as they were.
	 */
	public void parseDeciveInfo(DeviceInfo df, List<byte[]> deviceInfo) {
		if (df == null || deviceInfo == null) {
			return;
		}

		int succeedCode = NumConverter.bytesToInt(deviceInfo.get(0));
		df.setIsSucceed(succeedCode);
		// new String(byte[]) decodes with the platform default charset, so the bytes must match
		// it.
		String resultInfo = new String(deviceInfo.get(1));
		df.setResultInfo(resultInfo);
		String brandName = new String(deviceInfo.get(2));
		df.setBrandName(brandName);
		String deviceName = new String(deviceInfo.get(3));
		df.setDeviceName(deviceName);
		String deviceCode = new String(deviceInfo.get(4));
		df.setDeviceCode(deviceCode);
		String brandCode = new String(deviceInfo.get(5));
		df.setBrandCode(brandCode);

		// Only the device name is persisted, and only on success. commit writes synchronously and
		// its boolean result is ignored.
		if (succeedCode == 0) {
			SharedPreferences.Editor ed = GlobalApp.getContext().getSharedPreferences("deviceInfo", Context.MODE_PRIVATE).edit();
			ed.putString("deviceName", df.getDeviceName());
			ed.commit();
		}
	}
}
