/*
 * Splash screen. It reports event 15 to the server at once, then after three seconds records
 * launch state and opens the next screen. Each launch sets need_ver_update to true, which
 * EntryActivity consumes to check for a new version. On first launch, or after the stored version
 * changes, it reports event 6 and stores the current version.
 */
package com.um.walking.entry;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.um.walking.protocol.ServerImpl;
import com.um.walking.service.R;
import com.um.walking.util.PckInfo;

public class SplashScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);
		goToMainAct();

		connectUpdate();
	}

	private void goToMainAct() {
		// The Handler is created on the main thread, so run executes on the UI thread after 3000
		// ms.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				SharedPreferences sp = getSharedPreferences("walkingassistor", Activity.MODE_PRIVATE);
				boolean needGuide = sp.getBoolean("need_guide", true);
				String ver = sp.getString("version", null);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("need_ver_update", true);

				// first launch: report and remember the version
				if (needGuide && ver == null) {
					ServerImpl.getInstance().reportInfo(6, 0, null);
					editor.putBoolean("need_guide", false);
					editor.putString("version", PckInfo.getVersion());
				}
				
				// version changed since last launch: report again
				if (ver != null && !ver.equals(PckInfo.getVersion())) {
					ServerImpl.getInstance().reportInfo(6, 0, null);
					editor.putString("version", PckInfo.getVersion());
				}
				editor.commit();
				
				// needGuide still holds the value read before the edit, so the first launch goes
				// to the guide.
				Intent intent = needGuide ? new Intent(SplashScreenActivity.this, GuideActivity.class) : new Intent(
						SplashScreenActivity.this, EntryActivity.class);
				startActivity(intent);
				finish();
			}
		}, 3000);
	}

	private void connectUpdate() {
		ServerImpl.getInstance().reportInfo(15, 0, null);
	}
}
