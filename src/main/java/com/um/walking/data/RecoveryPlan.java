/*
 * Models a recovery plan reply and keeps it in the "recoveryPlan" preferences file.
 * parseRecoveryPlan reads seven byte arrays, converting indices 0, 5 and 6 to ints and the rest to
 * strings. On status 0 it calls saveRecoveryPlanToLocal. getRecoveryPlanFromLocal reads the same
 * keys back, so key names in both methods must stay in step. The int flag setters treat 0 as true.
 */
package com.um.walking.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.um.walking.GlobalApp;
import com.um.walking.util.NumConverter;

import java.util.List;

public class RecoveryPlan {

	private boolean isSucceed;
	private String resultInfo;
	private String rebootCmd;
	private String flashCmd;
	private String recoveryUrl;
	private int format;
	private boolean isHadRecovery;

	public boolean isSucceed() {
		return isSucceed;
	}

	/**
	 * The int overload is used when decoding: 0 gives true, while 1 or -1 give false. The boolean
	 * overload stores the value as is.
	 */
	public void setIsSucceed(int isSucceed) {
		this.isSucceed = (isSucceed == 0);
	}

	public void setIsSucceed(boolean isSucceed) {
		this.isSucceed = isSucceed;
	}

	public String getResultInfo() {
		return resultInfo;
	}

	public void setResultInfo(String resultInfo) {
		this.resultInfo = resultInfo;
	}

	public String getRebootCmd() {
		return rebootCmd;
	}

	public void setRebootCmd(String rebootCmd) {
		this.rebootCmd = rebootCmd;
	}

	public String getFlashCmd() {
		return flashCmd;
	}

	public void setFlashCmd(String flashCmd) {
		this.flashCmd = flashCmd;
	}

	public String getRecoveryUrl() {
		return recoveryUrl;
	}

	public void setRecoveryUrl(String recoveryUrl) {
		this.recoveryUrl = recoveryUrl;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public boolean isHadRecovery() {
		return isHadRecovery;
	}

	/**
	 * Follows the same convention as setIsSucceed(int): 0 means a recovery exists.
	 */
	public void setIsHadRecovery(int isHad) {
		isHadRecovery = (isHad == 0);
	}

	public void setIsHadRecovery(boolean isHadRecovery) {
		this.isHadRecovery = isHadRecovery;
	}

	/**
	 * Static and fills rp. The list needs at least seven elements, or get throws
	 * IndexOutOfBoundsException.
	 */
	public static void parseRecoveryPlan(RecoveryPlan rp, List<byte[]> recoveryInfo) {
		if (rp == null || recoveryInfo == null) {
			return;
		}
		int succeedCode = NumConverter.bytesToInt(recoveryInfo.get(0));
		rp.setIsSucceed(succeedCode);
		String resultInfo = new String(recoveryInfo.get(1));
		rp.setResultInfo(resultInfo);
		String rebootCmd = new String(recoveryInfo.get(2));
		rp.setRebootCmd(rebootCmd);
		String flashCmd = new String(recoveryInfo.get(3));
		rp.setFlashCmd(flashCmd);
		String recoveryUrl = new String(recoveryInfo.get(4));
		rp.setRecoveryUrl(recoveryUrl);
		// format is kept as the raw integer with no range check.
		int format = NumConverter.bytesToInt(recoveryInfo.get(5));
		rp.setFormat(format);
		int hadRecovery = NumConverter.bytesToInt(recoveryInfo.get(6));
		rp.setIsHadRecovery(hadRecovery);

		// Failed replies are never saved here, so an earlier successful plan remains in storage.
		if (succeedCode == 0) {
			saveRecoveryPlanToLocal(rp);
		}

	}

	@Override
	public String toString() {
		return "RecoveryPlan [isSucceed=" + isSucceed + ", resultInfo=" + resultInfo + ", rebootCmd=" + rebootCmd
				+ ", flashCmd=" + flashCmd + ", recoveryUrl=" + recoveryUrl + ", format=" + format + ", isHadRecovery="
				+ isHadRecovery + "]";
	}

	/**
	 * Overwrites every key in one commit. putString with a null value removes that key, so a null
	 * string reads back as the empty default in getRecoveryPlanFromLocal.
	 */
	public static void saveRecoveryPlanToLocal(RecoveryPlan rp) {
		SharedPreferences.Editor ed = GlobalApp.getContext().getSharedPreferences("recoveryPlan", Context.MODE_PRIVATE).edit();
		ed.putBoolean("isSucceed", rp.isSucceed);
		ed.putString("resultInfo", rp.getResultInfo());
		ed.putString("rebootCmd", rp.getRebootCmd());
		ed.putString("flashCmd", rp.getFlashCmd());
		ed.putString("recoveryUrl", rp.getRecoveryUrl());
		ed.putInt("format", rp.getFormat());
		ed.putBoolean("isHadRecovery", rp.isHadRecovery);
		ed.commit();
	}

	/**
	 * Returns null when no plan was saved. The "isSucceed" key serves as the marker because
	 * saveRecoveryPlanToLocal always writes it. Any other missing key falls back to "", 0 or
	 * false.
	 */
	public static RecoveryPlan getRecoveryPlanFromLocal() {
		RecoveryPlan result = null;
		SharedPreferences preference = GlobalApp.getContext().getSharedPreferences("recoveryPlan", Context.MODE_PRIVATE);
		
		if(preference.contains("isSucceed")) {
			result = new RecoveryPlan();
			result.isSucceed = preference.getBoolean("isSucceed", false);
			result.resultInfo = preference.getString("resultInfo", "");
			result.rebootCmd = preference.getString("rebootCmd", "");
			result.flashCmd = preference.getString("flashCmd", "");
			result.recoveryUrl = preference.getString("recoveryUrl", "");
			result.format = preference.getInt("format", 0);
			result.isHadRecovery = preference.getBoolean("isHadRecovery", false);
		}
		
		return result;
		
		
	}

}
