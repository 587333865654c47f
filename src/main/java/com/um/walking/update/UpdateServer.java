package com.um.walking.update;

import com.um.walking.protocol.ServerImpl;
import com.um.walking.protocol.WalkingException;
import com.um.walking.util.Constants;

import java.util.HashMap;
import java.util.List;

/**
 * ServerImpl's request and download for the version check and the feedback.
 */
class UpdateServer extends ServerImpl {

	/** Asks Constants.URL_ROOT + service with the device parameters and map; the answer's records. */
	List<byte[]> get(String service, HashMap<String, Object> map) throws WalkingException {
		// VerUpdater passes a null map here.
		return execGet(getParamedUrl(Constants.URL_ROOT + service, map));
	}

	/**
	 * Returns fileDownload's result. Callers treat false and a WalkingException alike, as a failed
	 * download.
	 */
	boolean download(String url, String fileName) throws WalkingException {
		return fileDownload(url, fileName);
	}
}
