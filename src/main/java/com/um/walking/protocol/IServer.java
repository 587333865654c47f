/*
 * Declares the server requests; none returns a value, results arrive later through
 * OnGetServerListener (and IOsOperaterCallback for the two recovery calls), while reportInfo gets
 * no reply.
 */
package com.um.walking.protocol;

import com.um.walking.flash.IOsOperaterCallback;

public interface IServer {
	void getRecoveryInfo(String dev,
			OnGetServerListener listener, IOsOperaterCallback callback);

	void getRecovery(String url, OnGetServerListener listener,
			IOsOperaterCallback callback);

	void getRomList(String dev, int pageSize, int pageNumber,
			OnGetServerListener listener);

	void getRomInfo(int rid, OnGetServerListener listener);

	void getDeciveInfo(String dev, OnGetServerListener listener);

	void reportInfo(int what, int tools, String info);

}
