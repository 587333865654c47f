package com.um.walking.flash;

/**
 * Hears the end of a server step of a flash: step 1 the recovery plan, step 4 the recovery image.
 * On failure data holds the code: 1003 when the server could not be reached, 1004 when it failed.
 */
public interface IOsOperaterCallback {
	/**
	 * OsOperater's askServer blocks its worker thread until this is called.
	 */
	void callback(int step, int arg, boolean isSuccess, Object data);
}
