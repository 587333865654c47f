/*
 * Shows the phone's identity, system build, root status and storage use on one screen. onCreate
 * fills every field from Build, system properties, the telephony service, RootCheckerUtil and
 * StatFs, and draws used space as text and as a progress bar. The device name comes from a server
 * lookup when the network is up, and the answer arrives in onSucceed or onFailed. Offline, it
 * comes from the cached "deviceName" preference, or else from the brand with a capital first
 * letter plus the model. The activity adds itself to PckInfo.activityList on create and removes
 * itself on destroy, so another screen can finish it.
 */
package com.um.walking.entry;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.um.walking.data.DeviceInfo;
import com.um.walking.protocol.OnGetServerListener;
import com.um.walking.protocol.ServerImpl;
import com.um.walking.protocol.WalkingException;
import com.um.walking.service.R;
import com.um.walking.util.NetUtil;
import com.um.walking.util.PckInfo;
import com.um.walking.util.RootCheckerUtil;
import com.um.walking.util.SDCardUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfoActivity extends Activity implements OnGetServerListener {

	private ImageButton back;
	private TextView device;
	private TextView brand;
	private TextView model;
	private TextView region;
	private TextView imei;
	private TextView sn;
	private TextView systemVersion;
	private TextView buildDes;
	private TextView bootloader;
	private TextView isRoot;
	private TextView mobileInfo, sdInfo;
	private ProgressBar mobileProgress, sdProgress;

	private boolean isRooted;

	private String buildBrand;
	private String buildModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_info);

		PckInfo.activityList.add(this);
		device = (TextView) findViewById(R.id.device_name);
		String dev = Build.DEVICE;
		buildBrand = Build.BRAND;
		buildModel = Build.MODEL;
		if (NetUtil.isNetConnected(this)) {
			// The server answers through onSucceed or onFailed, and both write to the device view.
			// That view must therefore be looked up before this call, as it is on the line above.
			ServerImpl.getInstance().getDeciveInfo(dev, this);
		} else {
			SharedPreferences prefs = getSharedPreferences("deviceInfo", Context.MODE_PRIVATE);
			String deviceName = prefs.getString("deviceName", null);
			if (deviceName != null) {
				device.setText(deviceName);
			} else {
				// Capitalises only the first letter of the brand. For example, brand "htc" with
				// model "One" shows "Htc One".
				device.setText((buildBrand.replaceFirst(buildBrand.substring(0, 1), buildBrand.substring(0, 1)
						.toUpperCase()))
						+ " " + buildModel);
			}
		}

		brand = (TextView) findViewById(R.id.device_brand);
		brand.setText(buildBrand);

		model = (TextView) findViewById(R.id.device_model);
		model.setText(buildModel);

		region = (TextView) findViewById(R.id.device_region);
		region.setText(SystemProperties.get("ro.carrier"));

		imei = (TextView) findViewById(R.id.device_imei);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String im = tm.getDeviceId();
		// The identity shown falls back in order: telephony device id, then ANDROID_ID, then a
		// fixed run of fifteen zeros. This keeps the view from ever showing null.
		if (im == null) {
			im = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (im == null) {
			im = "000000000000000";
		}
		imei.setText(im);

		sn = (TextView) findViewById(R.id.device_sn);
		sn.setText(SystemProperties.get("ro.serialno", "unknown"));

		systemVersion = (TextView) findViewById(R.id.device_version);
		systemVersion.setText("Android " + Build.VERSION.RELEASE);

		buildDes = (TextView) findViewById(R.id.device_build_des);
		buildDes.setText(SystemProperties.get("ro.build.description", "unknown"));

		bootloader = (TextView) findViewById(R.id.device_bootloader);
		bootloader.setText(SystemProperties.get("ro.bootloader", "unknown"));

		isRoot = (TextView) findViewById(R.id.device_is_root);
		// The boolean from checkRootType is shown as the Chinese for yes or no.
		isRooted = RootCheckerUtil.checkRootType();
		if (isRooted) {
			isRoot.setText("是");
		} else {
			isRoot.setText("否");
		}

		mobileInfo = (TextView) findViewById(R.id.device_mobile);
		long allMobileSize = getAllMobileSize();
		long availaleMobileSize = getAvailaleMobileSize();
		// Used space is not measured directly; it is total minus available for the data partition.
		mobileInfo.setText("共" + checkUnit(allMobileSize) + ",已用" + checkUnit(allMobileSize - availaleMobileSize)
				+ ",剩余" + checkUnit(availaleMobileSize));

		mobileProgress = (ProgressBar) findViewById(R.id.mobile_progress);
		// The used fraction is rounded to two places before it is scaled. For example, 2 GB
		// available of 8 GB gives 1 - 0.25 = 0.75, so the bar is set to 75.
		int mobileUsedPercent = (int) (round(1 - availaleMobileSize * 1.00 / allMobileSize) * 100);
		mobileProgress.setProgress(mobileUsedPercent);

		sdInfo = (TextView) findViewById(R.id.device_sd);
		long allSDSize = getAllSDSize();
		long availaleSDSize = getAvailaleSDSize();
		// Sizes below zero are clamped so the text never shows a negative amount.
		if (allSDSize < 0) {
			allSDSize = 0;
		}
		if (availaleSDSize < 0) {
			availaleSDSize = 0;
		}

		sdInfo.setText("共" + checkUnit(allSDSize) + ",已用" + checkUnit(allSDSize - availaleSDSize) + ",剩余"
				+ checkUnit(availaleSDSize));

		sdProgress = (ProgressBar) findViewById(R.id.sd_progress);
		int sdUsedPercent = 0;
		// Without a card the total is 0, and dividing by it would give NaN. The bar therefore
		// stays at 0 instead.
		if (allSDSize > 0) {
			sdUsedPercent = (int) (round(1 - availaleSDSize * 1.00 / allSDSize) * 100);
		}
		sdProgress.setProgress(sdUsedPercent);

		back = (ImageButton) findViewById(R.id.device_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	/**
	 * The first division is on longs, so the byte count drops to whole KB before it becomes MB.
	 * The unit is GB from 1024 MB up, MB from 1 MB up, and KB below that. For example, 3221225472
	 * bytes is 3072.0 MB, which shows as "3.0GB".
	 */
	private String checkUnit(long size) {
		Double sizeMb = size / 1024 / 1024.0;

		if (sizeMb >= 1024) {
			return round(sizeMb / 1024) + "GB";
		} else if (sizeMb >= 1) {
			return round(sizeMb) + "MB";
		} else {
			return round(sizeMb * 1024) + "KB";
		}
	}

	/**
	 * Rounds half-up to two decimal places using a BigDecimal built from the double. It also
	 * prints the incoming value to standard output on every call.
	 */
	private double round(Double value) {

		System.out.println(value);

		BigDecimal big = new BigDecimal(value);
		big = big.setScale(2, BigDecimal.ROUND_HALF_UP);

		return big.doubleValue();

	}

	private long getAllMobileSize() {
		File root = Environment.getDataDirectory();
		StatFs sf = new StatFs(root.getPath());
		long blockSize = sf.getBlockSize();
		long blockCount = sf.getBlockCount();

		// Total bytes for the data partition: block size times block count.
		return blockSize * blockCount;
	}

	private long getAvailaleMobileSize() {
		File root = Environment.getDataDirectory();
		StatFs sf = new StatFs(root.getPath());
		long blockSize = sf.getBlockSize();
		long availCount = sf.getAvailableBlocks();

		return availCount * blockSize;
	}

	/**
	 * Returns 0 when SDCardUtil reports no card. Otherwise it measures /mnt/sdcard/external_sd if
	 * that path exists, or the primary external storage directory if not. getAvailaleSDSize makes
	 * the same choice, so total and free always describe the same volume.
	 */
	private long getAllSDSize() {
		long allSize = 0;
		if (SDCardUtil.isSDCardExist()) {
			String path;
			File exSd = new File("/mnt/sdcard/external_sd");
			if (exSd.exists()) {
				path = "/mnt/sdcard/external_sd";
			} else {
				path = Environment.getExternalStorageDirectory().getPath();
			}
			StatFs sf = new StatFs(path);
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			allSize = blockCount * blockSize;
		}

		return allSize;
	}

	private long getAvailaleSDSize() {
		long availableSize = 0;

		if (SDCardUtil.isSDCardExist()) {
			String path;
			File exSd = new File("/mnt/sdcard/external_sd");
			if (exSd.exists()) {
				path = "/mnt/sdcard/external_sd";
			} else {
				path = Environment.getExternalStorageDirectory().getPath();
			}

			StatFs sf = new StatFs(path);
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			availableSize = availCount * blockSize;
		}
		return availableSize;
	}

	@Override
	public void onProcessing(int progress) {
	}

	@Override
	public void onSucceed(Object response) {
		@SuppressWarnings("unchecked")
		List<byte[]> deviceInfo = (ArrayList<byte[]>) response;
		DeviceInfo info = new DeviceInfo();
		info.parseDeciveInfo(info, deviceInfo);
		device.setText(info.getDeviceName());
	}

	@Override
	public void onFailed(WalkingException exception) {
		// Uses the same brand-plus-model fallback as the offline case with no cached name.
		device.setText(buildBrand.replaceFirst(buildBrand.substring(0, 1), buildBrand.substring(0, 1).toUpperCase())
				+ " " + buildModel);
	}

	@Override
	protected void onDestroy() {
		PckInfo.activityList.remove(this);
		super.onDestroy();
	}
}
