/*
 * Main menu screen. A four-row list opens the ROM, backup, restore and advanced-tools screens, and
 * separate buttons open flashing and settings. It shares the "walkingassistor" preferences with
 * other screens. It consumes need_ver_update, set by the splash screen, to run the version updater
 * at most once per launch. It compares flash and restore timestamps to choose a tip image, and
 * writes quit_app. Pressing back asks for confirmation, then cancels the updater, sets quit_app to
 * true and finishes every activity in PckInfo.activityList.
 */
package com.um.walking.entry;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.um.walking.backup.BackupActivity;
import com.um.walking.backup.RestroeActivity;
import com.um.walking.flash.AdvancedToolsActivity;
import com.um.walking.flash.FlashActivity;
import com.um.walking.market.RomActivity;
import com.um.walking.service.R;
import com.um.walking.ui.custom.CustomAlertDialog;
import com.um.walking.update.VerUpdater;
import com.um.walking.util.Constants;
import com.um.walking.util.NetUtil;
import com.um.walking.util.PckInfo;
import com.um.walking.util.SDCardUtil;

import java.io.File;

public class EntryActivity extends Activity {
	/**
	 * Static flag, true from onCreate until onDestroy, and readable without an instance. The
	 * instance method of the same name returns isFinishing() rather than this flag.
	 */
	public static boolean isRunning = false;
	private VerUpdater verUpdater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entry);

		PckInfo.activityList.add(this);

		isRunning = true;

		ListView listView = (ListView) findViewById(R.id.entry_list);
		listView.setAdapter(getListAdapter());
		listView.setOnItemClickListener(getOnItemClickListener());

		Button flash = (Button) findViewById(R.id.flash);
		flash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(EntryActivity.this, FlashActivity.class);
				startActivity(intent);
			}

		});

		ImageView setting = (ImageView) findViewById(R.id.setting);
		setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(EntryActivity.this, SettingActivity.class);
				startActivity(intent);
			}

		});

		initVerUpdater();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initTip();

		// quit_app is reset to false whenever this screen comes forward. It stays true only after
		// the user confirms quitting.
		modifyDownloadServiceFlag(false);
	}

	public boolean isRunning() {
		return isFinishing();
	}

	private void initTip() {
		// The tip image changes only when a flash is newer than the last user restore and at least
		// one backup directory holds files.
		boolean flashAndRestroe = hasUserRestore() && hasUserBackup();
		if (flashAndRestroe) {
			ImageView tip = (ImageView) findViewById(R.id.tip_flash);
			tip.setImageResource(R.drawable.tip_entry_flash_restroe);
		}
	}

	private boolean hasUserRestore() {
		SharedPreferences sp = getSharedPreferences("walkingassistor", Activity.MODE_PRIVATE);
		long rtime = sp.getLong("time_last_user_restore", 0);
		long ftime = sp.getLong("time_last_flash", 0);

		// Both timestamps default to 0, so with no records this is false.
		return ftime > rtime;
	}

	private boolean hasUserBackup() {
		boolean hasBackup = false;

		File contactDir = new File(Constants.DIR_USERDATA_BACKUP_CONTACT);
		// isDirectory is tested first, so list() is called only on directories. The later checks
		// use a non-short-circuit |, so all three directories are always examined.
		hasBackup = contactDir.isDirectory() && contactDir.list().length > 0;

		File callLogDir = new File(Constants.DIR_USERDATA_BACKUP_CALLLOG);
		hasBackup = hasBackup | (callLogDir.isDirectory() && callLogDir.list().length > 0);

		File smsDir = new File(Constants.DIR_USERDATA_BACKUP_SMS);
		hasBackup = hasBackup | (smsDir.isDirectory() && smsDir.list().length > 0);

		return hasBackup;
	}

	private void initVerUpdater() {
		// 联网在升级
		if ((!NetUtil.isNetConnected(this)) || !SDCardUtil.isSDCardExist()) {
			return;
		}

		SharedPreferences sp = getSharedPreferences("walkingassistor", Activity.MODE_PRIVATE);
		// need_ver_update is set to true on every splash pass. It is cleared here before the
		// updater starts, so a recreated activity does not check again in the same launch.
		boolean needVer = sp.getBoolean("need_ver_update", false);

		if (!needVer) {
			return;
		}

		// 下次不再检查升级
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("need_ver_update", false);
		editor.commit();

		verUpdater = new VerUpdater(this, true);
		verUpdater.execute();
	}

	@Override
	protected void onDestroy() {
		if (verUpdater != null) {
			// Cancels the updater task so it does not keep running after this screen is gone.
			verUpdater.cancel(true);
		}

		isRunning = false;
		PckInfo.activityList.remove(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setMessage(getString(R.string.confirm_quit));
		dialog.setButtons(new String[] { getString(R.string.dialog_button_confirm),
				getString(R.string.dialog_button_cancel) }, new CustomAlertDialog.CustomOnClickListener() {

			@Override
			public void onClick(Dialog dialog, int index) {
				dialog.dismiss();

				if (index == 0) {
					if (verUpdater != null) {
						verUpdater.cancel(true);
					}

					// Records that the app is quitting before the activities are finished.
					modifyDownloadServiceFlag(true);

					killAll();
				}
			}
		});

		dialog.show();
	}

	public void killAll() {
		int size = PckInfo.activityList.size();
		// The size is read once, and each registered activity not already finishing is finished.
		// The list is then emptied, so the later onDestroy calls remove from an empty list.
		for (int i = 0; i < size; i++) {
			if (null != PckInfo.activityList.get(i) && !PckInfo.activityList.get(i).isFinishing()) {
				PckInfo.activityList.get(i).finish();
			}
		}
		PckInfo.activityList.clear();
	}

	public void modifyDownloadServiceFlag(boolean quitApp) {
		SharedPreferences sp = getSharedPreferences("walkingassistor", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("quit_app", quitApp);
		editor.commit();
	}

	private AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				// Positions match the row order in getView. getCount returns 4, so only 0 to 3
				// occur and intent is always set.
				switch (position) {
				case 0:
					intent = new Intent(EntryActivity.this, RomActivity.class);
					break;
				case 1:
					intent = new Intent(EntryActivity.this, BackupActivity.class);
					break;
				case 2:
					intent = new Intent(EntryActivity.this, RestroeActivity.class);
					break;
				case 3:
					intent = new Intent(EntryActivity.this, AdvancedToolsActivity.class);
					break;
				}

				startActivity(intent);
			}

		};
	}

	private ListAdapter getListAdapter() {
		return new BaseAdapter() {

			@Override
			public int getCount() {
				return 4;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// Rows are recycled. Every position sets both the icon and the title, so a reused
				// row never keeps its old content.
				if (convertView == null) {
					convertView = LayoutInflater.from(EntryActivity.this).inflate(R.layout.entry_list_item, null);
				}

				ImageView icon = (ImageView) convertView.findViewById(R.id.item_icon);
				TextView title = (TextView) convertView.findViewById(R.id.item_title);

				switch (position) {
				case 0:
					icon.setImageResource(R.drawable.marker_rom);
					title.setText("ROM仓库");
					break;
				case 1:
					icon.setImageResource(R.drawable.marker_backup);
					title.setText("资料备份");
					break;
				case 2:
					icon.setImageResource(R.drawable.marker_restroe);
					title.setText("资料还原");
					break;
				case 3:
					icon.setImageResource(R.drawable.marker_tools);
					title.setText("高级工具");
					break;
				}

				return convertView;
			}
		};
	}

}
