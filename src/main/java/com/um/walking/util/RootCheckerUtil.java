package com.um.walking.util;

import com.um.walking.flash.RootChecker;

/**
 * Root state for the device info screen.
 */
public class RootCheckerUtil {
	/**
	 * Whether the phone is rooted: its su gives this app a root shell.
	 */
	public static boolean checkRootType() {
		// Any other value from getRootType gives false.
		return RootChecker.getRootType() == 2;
	}
}
