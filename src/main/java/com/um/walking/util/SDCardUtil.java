/*
 * Checks the external storage state and reports its free space.
 */
package com.um.walking.util;

import android.os.Environment;
import android.os.StatFs;

public class SDCardUtil {

	public static boolean isSDCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Free space on the card in MB; 0 without a card.
	 */
	public static int getAvailableCapacity() {
		if (!isSDCardExist()) {
			return 0;
		}
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Multiplied as longs before dividing, so large cards don't overflow; the MB result is
		// truncated.
		return (int) (sf.getAvailableBlocksLong() * sf.getBlockSizeLong() / 1024 / 1024);
	}
}
