/*
 * Callbacks for one server request's result, progress or WalkingException failure.
 */
package com.um.walking.protocol;

public interface OnGetServerListener {
	void onSucceed(Object obj);
	void onProcessing(int progress);
	void onFailed(WalkingException error);
}
