/*
 * Shows a splash image chosen by exact screen size and keeps CoreService started. After three
 * seconds it opens either GuideActivity or EntryActivity, recording first-run and version state in
 * the "walkingassistor" preferences. The receiver registered in onCreate turns "restart"
 * broadcasts into handler messages, and the handler stops and restarts the service. The delayed
 * navigation and the report with code 15 are scheduled only when EntryActivity.isRunning is false.
 * The activity adds itself to PckInfo.activityList in onCreate and removes itself, along with the
 * receiver, in onDestroy.
 */
package com.um.walking.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.um.walking.GlobalApp;
import com.um.walking.backup.CoreService;
import com.um.walking.entry.EntryActivity;
import com.um.walking.entry.GuideActivity;
import com.um.walking.protocol.ServerImpl;
import com.um.walking.service.R;
import com.um.walking.util.PckInfo;

public class EmptyActivity extends Activity {
	private Context context;
	private ImageView bg;

	private static final int STATUS = 0;
	private static final int RESTART = 1;

	/**
	 * 处理广播消息的handler，收到RESTART时重启Service
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only RESTART is acted on; STATUS messages sent for battery broadcasts fall through
			// the switch with no effect.
			switch (msg.what) {
			case RESTART:
				// 关闭service后重新启动
				if (CoreService.isRunning()) {
					// Stopping first is needed because startServer does nothing while CoreService
					// reports itself as running.
					stopServer();
				}
				startServer();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PckInfo.activityList.add(this);
		registerBoradcastReceiver();

		context = GlobalApp.getContext();

		setContentView(R.layout.splash);
		bg = (ImageView) findViewById(R.id.splash_bg);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Only an exact pixel match picks a sized background; e.g. 480x800 uses bg_480x756, while
		// 480x960 or a landscape 320x240 falls back to the generic splash drawable.
		if (width == 240 && height == 320) {
			bg.setImageResource(R.drawable.bg_240x298);
		} else if (width == 320 && height == 480) {
			bg.setImageResource(R.drawable.bg_320x451);
		} else if (width == 480 && height == 800) {
			bg.setImageResource(R.drawable.bg_480x756);
		} else if (width == 480 && height == 854) {
			bg.setImageResource(R.drawable.bg_480x810);
		} else if (width == 540 && height == 960) {
			bg.setImageResource(R.drawable.bg_540x916);
		} else if (width == 800 && height == 1280) {
			bg.setImageResource(R.drawable.bg_800x1222);
		} else {
			bg.setImageResource(R.drawable.splash);
		}

		// When EntryActivity is already running, the splash is only shown and neither the
		// navigation nor the update report is scheduled.
		if (!EntryActivity.isRunning) {
			goToMainAct();
			connectUpdate();
		}
	}

	/**
	 * 启动Service
	 */
	private void startServer() {
		if (!CoreService.isRunning()) {
			Intent intent = new Intent(context, CoreService.class);
			context.startService(intent);
		}
	}

	/**
	 * 停止Service
	 */
	private void stopServer() {
		Intent intent = new Intent(context, CoreService.class);
		context.stopService(intent);
	}

	/**
	 * 注册广播接收
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		myIntentFilter.addAction("restart");
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * 广播接收器
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				mHandler.sendEmptyMessage(STATUS);
			} else if (action.equals("restart")) {
				mHandler.sendEmptyMessage(RESTART);
			}
		}
	};

	@Override
	protected void onResume() {
		// The check is repeated each time the activity returns to the foreground, so a service
		// that has stopped is started again.
		if (!CoreService.isRunning()) {
			startServer();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		PckInfo.activityList.remove(this);
		super.onDestroy();
	}

	private void goToMainAct() {
		// The Handler is created on the main thread, so the Runnable runs there 3000 ms later.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Left within the delay: the next screen is not opened.
				if (isFinishing()) {
					return;
				}
				SharedPreferences sp = getSharedPreferences("walkingassistor", Context.MODE_PRIVATE);
				// The defaults mean a fresh install reads need_guide as true and version as null.
				boolean needGuide = sp.getBoolean("need_guide", true);
				String ver = sp.getString("version", null);
				SharedPreferences.Editor editor = sp.edit();
				// need_ver_update is set to true on every launch that reaches this point,
				// whichever branch below runs.
				editor.putBoolean("need_ver_update", true);
				// First run: reports code 6, clears need_guide and stores the current version, so
				// the next launch goes straight to EntryActivity.
				if (needGuide && null == ver) {
					ServerImpl.getInstance().reportInfo(6, 0, null);
					editor.putBoolean("need_guide", false);
					editor.putString("version", PckInfo.getVersion());
				}
				// Upgrade case: a stored version that differs from PckInfo.getVersion() is
				// reported with code 6 and replaced; the first run skips this because ver is still
				// null.
				if (null != ver && !ver.equals(PckInfo.getVersion())) {
					ServerImpl.getInstance().reportInfo(6, 0, null);
					editor.putString("version", PckInfo.getVersion());
				}
				editor.commit();
				Intent intent = null;
				// needGuide holds the value read before the edit, so the first run still opens the
				// guide even though the flag was just cleared.
				if (needGuide) {
					intent = new Intent(EmptyActivity.this, GuideActivity.class);
				} else {
					intent = new Intent(EmptyActivity.this, EntryActivity.class);
				}
				startActivity(intent);
				finish();
			}
		}, 3000);
	}

	private void connectUpdate() {
		ServerImpl.getInstance().reportInfo(15, 0, null);
	}
}
