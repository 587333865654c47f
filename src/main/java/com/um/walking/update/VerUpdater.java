package com.um.walking.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.um.walking.protocol.WalkingException;
import com.um.walking.ui.custom.CustomAlertDialog;
import com.um.walking.util.Constants;
import com.um.walking.util.NumConverter;
import com.um.walking.util.PckInfo;

import java.io.File;
import java.util.List;

/**
 * Asks Service/GetVersion.aspx for the newest version (status, version name, apk URL,
 * description) and offers it when it is newer than the installed one; accepting downloads the apk
 * into Constants.DIR_ROM and opens the installer. An automatic check (isAuto) stays silent when
 * up to date or unreachable; a check the user asked for says so in a toast.
 */
public class VerUpdater extends AsyncTask<Void, Void, Object> {
	private static final String TAG = "VerUpdater";
	private Activity activity;
	private boolean isAuto;

	public VerUpdater(Activity activity, boolean isAuto) {
		this.activity = activity;
		this.isAuto = isAuto;
	}

	@Override
	protected Object doInBackground(Void... params) {
		try {
			return new UpdateServer().get("Service/GetVersion.aspx", null);
		} catch (WalkingException e) {
			// The exception is returned instead of thrown, so onPostExecute treats it as a
			// failure.
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// Once the activity is finishing, no toast or dialog is shown.
		if (activity.isFinishing()) {
			return;
		}

		// An unreachable server and a non-zero status get the same message and are silent in an
		// automatic check.
		if (!(result instanceof List) || NumConverter.bytesToInt(((List<byte[]>) result).get(0)) != 0) {
			if (!isAuto) {
				Toast.makeText(activity, "检查更新失败，请检查网络后重试。", Toast.LENGTH_SHORT).show();
			}
			return;
		}

		List<byte[]> list = (List<byte[]>) result;
		// Decoded with the platform's default charset, which is UTF-8 on Android.
		String version = new String(list.get(1));
		String apkUrl = new String(list.get(2));
		String desc = new String(list.get(3));

		// Only a strictly newer version is offered; an equal one counts as up to date.
		if (isNewer(version, PckInfo.getVersion())) {
			showUpdateDialog(version, apkUrl, desc);
		} else if (!isAuto) {
			Toast.makeText(activity, "当前已是最新版本。", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Compares dotted versions part by part as numbers, e.g. "1.10" is newer than "1.9"; a part
	 * that is not a number counts as 0.
	 */
	static boolean isNewer(String server, String installed) {
		String[] serverParts = server.split("\\.");
		String[] installedParts = installed.split("\\.");
		// Missing parts count as 0, so "1.2" and "1.2.0" are equal and "1.2.1" is newer than
		// "1.2".
		for (int k = 0; k < Math.max(serverParts.length, installedParts.length); k++) {
			int serverPart = k < serverParts.length ? toInt(serverParts[k]) : 0;
			int installedPart = k < installedParts.length ? toInt(installedParts[k]) : 0;
			if (serverPart != installedPart) {
				return serverPart > installedPart;
			}
		}
		return false;
	}

	private static int toInt(String s) {
		try {
			// Spaces around a part are ignored. "2b" fails and gives 0, so "1.2b" is not newer
			// than "1.1".
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void showUpdateDialog(String version, final String apkUrl, String desc) {
		CustomAlertDialog dialog = new CustomAlertDialog(activity);
		dialog.setMessage("发现新版本 " + version + "\n" + desc);
		dialog.setButtons(new String[] { "立即更新", "以后再说" }, new CustomAlertDialog.CustomOnClickListener() {

			@Override
			public void onClick(Dialog dlg, int which) {
				dlg.dismiss();
				// 0 is the first button, the one that starts the update.
				if (which == 0) {
					download(apkUrl);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Saves the apk under the name after the URL's last '/' and opens it with the installer.
	 */
	private void download(final String apkUrl) {
		// For example, a URL ending in /walking.apk saves as DIR_ROM + "walking.apk". A URL
		// without '/' uses the whole URL as the name.
		final String fileName = Constants.DIR_ROM + apkUrl.substring(apkUrl.lastIndexOf('/') + 1);
		final CustomAlertDialog progress = new CustomAlertDialog(activity);
		progress.setMessage("正在下载新版本，请稍候...");
		progress.setProgressBar(true);
		// The progress dialog stays until the download task dismisses it.
		progress.setCancelable(false);
		progress.show();

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					return new UpdateServer().download(apkUrl, fileName);
				} catch (WalkingException e) {
					Log.e(TAG, "", e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean done) {
				progress.dismiss();
				if (done) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The task flag is needed to start the installer from the activity's context
					// as given.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The apk MIME type is what routes the file to the package installer.
					intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
					activity.startActivity(intent);
				} else {
					Toast.makeText(activity, "新版本下载失败，请稍候重试。", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
