package com.um.walking.protocol;

import com.um.walking.flash.IOsOperaterCallback;

public interface IServer {
	void getRecoveryInfo(String dev,
			OnGetServerListener listener, IOsOperaterCallback mReportCallback);

	void getRecovery(String url, OnGetServerListener listener,
			IOsOperaterCallback mReportCallback);

	void getRomList(String dev, int pageSize, int pageNumber,
			OnGetServerListener listener);

	void getRomInfo(int rid, OnGetServerListener listener);

	void getDeciveInfo(String first, OnGetServerListener listener);

	void reportInfo(int what, int where, String info);

}
