package com.um.walking.update;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.um.walking.util.NumConverter;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * Sends the user's feedback, with the device parameters, to Service/Feedback.aspx; the listener
 * hears true only when the server answers status 0.
 */
public class FeedBackTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "FeedBackTask";
	private String content;
	private String contact;
	private IFeedbackListener listener;

	/**
	 * context is not kept.
	 */
	public FeedBackTask(Context context, String content, String contact) {
		this.content = content;
		this.contact = contact;
	}

	public void setFeedbackListener(IFeedbackListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// encoded, since the values join the k=v&k=v parameter string
			map.put("content", URLEncoder.encode(content, "utf-8"));
			// The contact is optional and is left out of the request when null.
			if (contact != null) {
				map.put("contact", URLEncoder.encode(contact, "utf-8"));
			}
			List<byte[]> result = new UpdateServer().get("Service/Feedback.aspx", map);
			// The first record is the status. Any exception, including an empty answer, counts as
			// a failure.
			return NumConverter.bytesToInt(result.get(0)) == 0;
		} catch (Exception e) {
			Log.e(TAG, "", e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null) {
			// Runs on the main thread, as onPostExecute does.
			listener.onCompleted(result);
		}
	}

	public interface IFeedbackListener {
		void onCompleted(boolean isSucceed);
	}
}
