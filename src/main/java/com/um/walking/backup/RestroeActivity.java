/*
 * Shows the counts of backed-up contacts, SMS, call logs and APK files, lets the user pick which
 * to restore, and runs the restore with per-item progress. getCount fills the counts before
 * initView writes them into the views, and eventsDealWith wires the row toggles and the start
 * button. Data restore runs in startRestoreDataTask, whose progress reaches mHandler through
 * UpdateRestoreCount; once every selected data type reports done, mHandler either ends the restore
 * or begins app restore. Apps are copied into /data/app by a root shell on a background thread
 * that reports to handler, or are handed one by one to the system installer. isRunnabling is
 * shared by these paths to block leaving mid-restore and to stop the root install loop.
 */
package com.um.walking.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.um.walking.GlobalApp;
import com.um.walking.flash.RootChecker;
import com.um.walking.protocol.ServerImpl;
import com.um.walking.service.R;
import com.um.walking.ui.custom.CustomAlertDialog;
import com.um.walking.ui.custom.StepView;
import com.um.walking.util.Constants;
import com.um.walking.util.PckInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class RestroeActivity extends Activity {
	private ImageButton returnBt;
	private TextView smsCount;
	private TextView contactCount;
	private TextView calllogCount;
	private TextView appCount;
	private Button startRestore;
	private Button restoreFinshs;
	private LinearLayout contact_linear;
	private LinearLayout sms_linear;
	private LinearLayout calllog_linear;
	private LinearLayout apk_linear;
	private ImageView contactIsBackupImg;
	private ImageView smsIsBackupImg;
	private ImageView calllogIsBackupImg;
	private ImageView appIsBackupImg;
	/**
	 * Total size in bytes of the backed-up APKs, filled by getApkSizeFromFile on a worker thread;
	 * it stays 0 until that task finishes, so the space check in the start button reads 0 if it is
	 * pressed earlier.
	 */
	private long apksize = 0;
	/**
	 * Item counts read once in getCount; a count of 0 hides that row's checkbox and makes a click
	 * on its row show a no-data toast instead of toggling.
	 */
	private int conatctNum;
	private int smsNum;
	private int calllogNum;
	private int appNum;
	private int reservedValue;
	private ImageView conImage;
	private ImageView smsImage;
	private ImageView calImage;
	private ImageView appImage;
	private Context context;
	private LinearLayout restore_start_background;
	private LinearLayout restore_end_background;
	private StepView stepView;
	private StepView.Step step1, step2, step3;
	/**
	 * Which types the user has selected; each row click flips one, and the start button stays
	 * enabled only while at least one of them is true.
	 */
	private boolean smsBackupFlag = false;
	private boolean contactBackupFlag = false;
	private boolean calllogBackupFlag = false;
	private boolean appBackupFlag = false;

	private ImageView loadingContact, loadingSms, loadingCalllog, loadingApp;
	private ImageView finishWorkContact, finishWorkSms, finishWorkCalllog,
			finishWorkApp;
	/**
	 * Set when a type's progress reaches its total; mHandler compares each with the matching
	 * selection flag, so unselected types (false equals false) never hold up completion.
	 */
	boolean contactFinshFlag = false;
	boolean smsFinshFlag = false;
	boolean calllogFinshFlag = false;
	boolean appFinshFlag = false;
	/**
	 * True from restore confirmation until completion or quit; it blocks the return button and
	 * back key, and clearing it stops the root install loop before its next file.
	 */
	private boolean isRunnabling = false;

	BackupAndRestoreInfoUtils backTools = BackupAndRestoreInfoUtils
			.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore_act);
		PckInfo.activityList.add(this);
		context = GlobalApp.getContext();
		// Counts must be read before initView, which writes them into the count labels and hides
		// the checkboxes of empty types; listeners are attached last because they use the views
		// found in initView.
		getCount();
		initView();
		eventsDealWith();

	}

	private void getCount() {
		try {
			// Arguments 0, 1 and 2 select contacts, SMS and call logs, matching the type codes
			// mHandler receives in its progress messages.
			conatctNum = backTools.getBackupCount(0);
			smsNum = backTools.getBackupCount(1);
			calllogNum = backTools.getBackupCount(2);
			File file = new File(Constants.DIR_APK_BACKUP);
			// The app count is the number of entries in the APK backup directory, and stays 0 when
			// the directory does not exist.
			if (file.exists()) {
				File[] fileList = file.listFiles();
				appNum = fileList.length;
			}
			// The size is summed asynchronously, so getCount returns before apksize is known.
			this.getApkSizeFromFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void getApkSizeFromFile() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					apksize = new GetApkTotalSize().getSizeToByApkName();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Receives root-install progress from autoInstall's thread: what 1 shows how many are
	 * installed so far, what 2 falls back to the system installer after the first file fails, and
	 * what 3 marks app restore complete. Every message carries an Integer in obj, which is cast
	 * before the switch.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int count = (Integer) msg.obj;
			Log.d("bin", "count=" + count);
			switch (msg.what) {
			case 1:
				appCount.setText("（" + count + "/" + appNum
						+ getString(R.string.l_item) + "）");
				break;
			case 2:
				installAPKMethon();
				break;
			case 3:
				appFinshFlag = true;
				isRunnabling = false;
				step2.finish();
				restore_start_background.setVisibility(View.GONE);
				restore_end_background.setVisibility(View.VISIBLE);
				restoreFinshs.setVisibility(View.VISIBLE);
				finishWorkApp.setVisibility(View.VISIBLE);
				appIsBackupImg.setVisibility(View.GONE);
				loadingApp.setVisibility(View.GONE);
				appImage.setBackgroundResource(R.drawable.app);
				ServerImpl.getInstance().reportInfo(13, 0, null);
				break;
			}
		}
	};

	/**
	 * Opens the system package installer once for each file in the APK backup directory, without
	 * waiting for any of them; FLAG_ACTIVITY_NEW_TASK is needed because context is the application
	 * context, not this activity. The finished state is shown as soon as the number of intents
	 * fired equals the appNum counted at startup, for example 4 files and appNum 4.
	 */
	public void installAPKMethon() {
		String backPath = Constants.DIR_APK_BACKUP;
		File file = new File(backPath);
		if (!file.exists())
			file.mkdir();
		File[] apkFiles = file.listFiles();
		int apkFileCount = apkFiles.length;
		int apkCount = 0;
		for (int i = 0; i < apkFileCount; i++) {
			loadingApp.setVisibility(View.VISIBLE);
			AnimationDrawable someAnimation = (AnimationDrawable) loadingApp
					.getBackground();
			someAnimation.start();
			apkCount++;
			appIsBackupImg.setVisibility(View.GONE);
			String apkName = apkFiles[i].getName();
			File fullFile = new File(backPath + apkName);
			Intent mIntent = new Intent();
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setAction(Intent.ACTION_VIEW);
			mIntent.setDataAndType(Uri.fromFile(fullFile),
					"application/vnd.android.package-archive");
			appCount.setText("（" + (i + 1) + "/" + appNum
					+ getString(R.string.l_item) + "）");
			context.startActivity(mIntent);
		}
		if (apkCount == appNum) {
			appFinshFlag = true;
			isRunnabling = false;
			step2.finish();
			restore_start_background.setVisibility(View.GONE);
			restore_end_background.setVisibility(View.VISIBLE);
			restoreFinshs.setVisibility(View.VISIBLE);
			finishWorkApp.setVisibility(View.VISIBLE);
			appIsBackupImg.setVisibility(View.GONE);
			loadingApp.setVisibility(View.GONE);
			appImage.setBackgroundResource(R.drawable.app);
			ServerImpl.getInstance().reportInfo(13, 0, null);
		}
	}

	private void eventsDealWith() {
		returnBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isRunnabling) {
					Toast.makeText(context,
							getString(R.string.is_restoreing_data),
							Toast.LENGTH_SHORT).show();
				} else {
					finish();
				}
			}
		});
		startRestore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Integer division first drops the remainder in KB, then the float division gives
				// MB; for example 1,572,864 bytes becomes 1536 KB, then 1.5 MB, which rounds to 2.
				float apkMsize = apksize / 1024 / 1024.0f;
				long total = Math.round(apkMsize);
				long totalsize = 0;
				// The APK size plus a 20 MB margin is required only when apps are selected, and a
				// fixed 10 MB is always added below; with 50 MB of APKs selected, free space must
				// be at least 80 MB.
				if (appBackupFlag) {
					totalsize = total + 20;
				}
				String phone_size = null;
				try {
					phone_size = BackupAndRestoreInfoUtils.getInstance()
							.getStorageSize(1);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The storage string is parsed and divided down to whole MB before being compared
				// with the required amount.
				if ((Long.parseLong(phone_size) / 1024 / 1024) < (10 + totalsize)) {

					CustomAlertDialog dialog = new CustomAlertDialog(
							RestroeActivity.this);
					dialog.setMessage(getString(R.string.phone_little)
							+ (10 + totalsize)
							+ getString(R.string.phone_little_restore));
					dialog.setButtons(
							new String[] { getString(R.string.i_know) },
							new CustomAlertDialog.CustomOnClickListener() {
								public void onClick(Dialog dialog, int which) {
									switch (which) {
									case 0:
										isRunnabling = false;
										dialog.dismiss();
										break;
									default:
										dialog.dismiss();
										break;
									}

								}
							});
					dialog.show();
				} else {
					CustomAlertDialog dialog_show = new CustomAlertDialog(
							RestroeActivity.this);
					dialog_show
							.setMessage(getString(R.string.is_next_to_restore));
					dialog_show
							.setButtons(
									new String[] {
											getString(R.string.dialog_button_confirm),
											getString(R.string.dialog_button_cancel) },
									new CustomAlertDialog.CustomOnClickListener() {
										@Override
										public void onClick(Dialog dialog,
												int which) {
											switch (which) {
											case 0:
												// Marks the selection step done and locks the rows,
												// so the selections cannot change while the restore
												// reads them.
												step1.finish();
												dialog.dismiss();
												isRunnabling = true;
												contact_linear
														.setClickable(false);
												sms_linear.setClickable(false);
												calllog_linear
														.setClickable(false);
												apk_linear.setClickable(false);
												// With only apps selected there is no data to
												// restore, so app install starts at once; otherwise
												// the data task runs first and mHandler starts app
												// install after it.
												if (!contactBackupFlag
														&& !smsBackupFlag
														&& !calllogBackupFlag
														&& appBackupFlag) {
													// A root type of 2 together with an existing
													// /data/app directory selects the silent copy
													// through the root shell; every other case uses the
													// interactive installer.
													if (RootChecker
															.getRootType() == 2
															&& (new File(
																	"/data/app/"))
																	.exists()) {
														autoInstall();
													} else {
														installAPKMethon();
													}
													startRestore
															.setVisibility(View.GONE);
												} else {
													startRestore
															.setVisibility(View.GONE);
													new startRestoreDataTask()
															.execute(1);
												}
												break;
											default:
												dialog.dismiss();
												break;
											}
										}
									});
					dialog_show.show();
				}
			}
		});
		restoreFinshs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		contact_linear.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Toggles only when there is something to restore; the two checks after the toggle
				// keep the start button enabled with white text while any type is selected, and
				// make it grey and disabled, with the steps reset, when none is.
				if (conatctNum > 0) {
					contactBackupFlag = !contactBackupFlag;
					contactIsBackupImg
							.setBackgroundResource(contactBackupFlag ? R.drawable.is_select
									: R.drawable.no_select);
					if (contactBackupFlag || smsBackupFlag
							|| calllogBackupFlag || appBackupFlag) {
						startRestore.setEnabled(true);
						startRestore.setTextColor(Color.WHITE);
					}
					if (!contactBackupFlag && !smsBackupFlag
							&& !calllogBackupFlag && !appBackupFlag) {
						stepView.resetSteps();
						startRestore.setEnabled(false);
						startRestore.setTextColor(0xff999999);
					}
				} else if (conatctNum == 0) {
					Toast.makeText(context, getString(R.string.no_restore_data),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		sms_linear.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Same toggle rule as the contact row, applied to SMS.
				if (smsNum > 0) {
					smsBackupFlag = !smsBackupFlag;
					smsIsBackupImg
							.setBackgroundResource(smsBackupFlag ? R.drawable.is_select
									: R.drawable.no_select);
					if (contactBackupFlag || smsBackupFlag || calllogBackupFlag
							|| appBackupFlag) {
						startRestore.setEnabled(true);
						startRestore.setTextColor(Color.WHITE);
					}
					if (!contactBackupFlag && !smsBackupFlag
							&& !calllogBackupFlag && !appBackupFlag) {
						stepView.resetSteps();
						startRestore.setTextColor(0xff999999);
						startRestore.setEnabled(false);
					}
				} else if (smsNum == 0) {
					Toast.makeText(context, getString(R.string.no_restore_data),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		calllog_linear.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Same toggle rule as the contact row, applied to call logs.
				if (calllogNum > 0) {
					calllogBackupFlag = !calllogBackupFlag;
					calllogIsBackupImg
							.setBackgroundResource(calllogBackupFlag ? R.drawable.is_select
									: R.drawable.no_select);
					if (contactBackupFlag || smsBackupFlag || calllogBackupFlag
							|| appBackupFlag) {
						startRestore.setEnabled(true);
						startRestore.setTextColor(Color.WHITE);
					}
					if (!contactBackupFlag && !smsBackupFlag
							&& !calllogBackupFlag && !appBackupFlag) {
						stepView.resetSteps();
						startRestore.setEnabled(false);
						startRestore.setTextColor(0xff999999);
					}
				} else if (calllogNum == 0) {
					Toast.makeText(context, getString(R.string.no_restore_data),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		apk_linear.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (appNum > 0) {
					appBackupFlag = !appBackupFlag;
					appIsBackupImg
							.setBackgroundResource(appBackupFlag ? R.drawable.is_select
									: R.drawable.no_select);
					// Enabled unconditionally here, then disabled again below if this click
					// cleared the last selection.
					startRestore.setEnabled(true);
					if (contactBackupFlag || smsBackupFlag || calllogBackupFlag
							|| appBackupFlag) {
						startRestore.setEnabled(true);
						startRestore.setTextColor(Color.WHITE);
					}
					if (!contactBackupFlag && !smsBackupFlag
							&& !calllogBackupFlag && !appBackupFlag) {
						stepView.resetSteps();
						startRestore.setEnabled(false);
						startRestore.setTextColor(0xff999999);
					}
				} else if (appNum == 0) {
					Toast.makeText(context, getString(R.string.no_restore_data),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void initView() {
		contact_linear = (LinearLayout) findViewById(R.id.contact_linear);
		sms_linear = (LinearLayout) findViewById(R.id.sms_linear);
		calllog_linear = (LinearLayout) findViewById(R.id.calllog_linear);
		apk_linear = (LinearLayout) findViewById(R.id.apk_linear);
		restore_end_background = (LinearLayout) findViewById(R.id.restore_end_background);
		restore_start_background = (LinearLayout) findViewById(R.id.restore_start_background);
		contactIsBackupImg = (ImageView) findViewById(R.id.contact_select_img);
		smsIsBackupImg = (ImageView) findViewById(R.id.sms_select_img);
		calllogIsBackupImg = (ImageView) findViewById(R.id.calllog_select_img);
		appIsBackupImg = (ImageView) findViewById(R.id.app_select_img);
		contactCount = (TextView) findViewById(R.id.contact_count);
		smsCount = (TextView) findViewById(R.id.sms_count);
		calllogCount = (TextView) findViewById(R.id.calllog_count);
		appCount = (TextView) findViewById(R.id.app_count);
		returnBt = (ImageButton) findViewById(R.id.return_bt);
		// Contacts use a different unit string from the other counts.
		contactCount.setText("（" + conatctNum + getString(R.string.l_bit) + "）");
		smsCount.setText("（" + smsNum + getString(R.string.l_item) + "）");
		calllogCount.setText("（" + calllogNum + getString(R.string.l_item) + "）");
		appCount.setText("（" + appNum + getString(R.string.l_one) + "）");
		startRestore = (Button) findViewById(R.id.startrestoring);
		restoreFinshs = (Button) findViewById(R.id.restorefinishs);
		// Stays disabled until a row with data is selected.
		startRestore.setEnabled(false);
		loadingContact = (ImageView) findViewById(R.id.loading_contact);
		// Each loading indicator gets the animation resource as its background; the handlers later
		// cast that background to AnimationDrawable to start it.
		loadingContact.setBackgroundResource(R.anim.loading);
		finishWorkContact = (ImageView) findViewById(R.id.finish_work_contact);
		loadingSms = (ImageView) findViewById(R.id.loading_sms);
		loadingSms.setBackgroundResource(R.anim.loading);
		finishWorkSms = (ImageView) findViewById(R.id.finish_work_sms);
		loadingCalllog = (ImageView) findViewById(R.id.loading_calllog);
		loadingCalllog.setBackgroundResource(R.anim.loading);
		finishWorkCalllog = (ImageView) findViewById(R.id.finish_work_calllog);
		loadingApp = (ImageView) findViewById(R.id.loading_app);
		loadingApp.setBackgroundResource(R.anim.loading);
		finishWorkApp = (ImageView) findViewById(R.id.finish_work_app);
		conImage = (ImageView) findViewById(R.id.contact_img);
		smsImage = (ImageView) findViewById(R.id.sms_img);
		calImage = (ImageView) findViewById(R.id.calllog_img);
		appImage = (ImageView) findViewById(R.id.app_img);
		stepView = (StepView) findViewById(R.id.backup_step);
		// Three steps: choosing, restoring, done; step1 finishes on confirmation and step2 on
		// completion.
		step1 = stepView.new Step(getString(R.string.restore_option));
		step2 = stepView.new Step(getString(R.string.s_restoring));
		step3 = stepView.new Step(getString(R.string.restore_finish));
		stepView.addStep(step1);
		stepView.addStep(step2);
		stepView.addStep(step3);
		if (conatctNum == 0) {
			contactIsBackupImg.setVisibility(View.GONE);
		}
		if (smsNum == 0) {
			smsIsBackupImg.setVisibility(View.GONE);
		}
		if (calllogNum == 0) {
			calllogIsBackupImg.setVisibility(View.GONE);
		}
		if (appNum == 0) {
			appIsBackupImg.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the current epoch milliseconds under time_last_user_restore; it is called only after
	 * the data restore task returns.
	 */
	private void recordTime() {
		SharedPreferences sp = getSharedPreferences("walkingassistor",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("time_last_user_restore", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Receives data-restore progress as int[]{type, count, total}, where type 0 is contacts, 1 SMS
	 * and 2 call logs. Each message restarts that row's spinner and updates its count label; when
	 * count equals total the row switches to its finished icon.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int[] result = (int[]) msg.obj;
			int type = result[0];// 0,1,2
			int count = result[1];
			int total = result[2];
			if (type == 0) {// contact
				loadingContact.setVisibility(View.VISIBLE);
				AnimationDrawable someAnimation = (AnimationDrawable) loadingContact
						.getBackground();
				someAnimation.start();
				contactIsBackupImg.setVisibility(View.GONE);
				contactCount.setText("（" + count + "/" + total
						+ getString(R.string.l_bit) + "）");
				if (count == total) {
					contactFinshFlag = true;
					finishWorkContact.setVisibility(View.VISIBLE);
					contactIsBackupImg.setVisibility(View.GONE);
					loadingContact.setVisibility(View.GONE);
					conImage.setBackgroundResource(R.drawable.contact);
				}
			} else if (type == 1) {// sms
				loadingSms.setVisibility(View.VISIBLE);
				AnimationDrawable someAnimation = (AnimationDrawable) loadingSms
						.getBackground();
				someAnimation.start();
				smsIsBackupImg.setVisibility(View.GONE);
				smsCount.setText("（" + count + "/" + total
						+ getString(R.string.l_item) + "）");
				if (count == total) {
					smsFinshFlag = true;
					finishWorkSms.setVisibility(View.VISIBLE);
					smsIsBackupImg.setVisibility(View.GONE);
					loadingSms.setVisibility(View.GONE);
					smsImage.setBackgroundResource(R.drawable.sms);
				}
			} else if (type == 2) {// calllog
				loadingCalllog.setVisibility(View.VISIBLE);
				AnimationDrawable someAnimation = (AnimationDrawable) loadingCalllog
						.getBackground();
				someAnimation.start();
				calllogIsBackupImg.setVisibility(View.GONE);
				calllogCount.setText("（" + count + "/" + total
						+ getString(R.string.l_item) + "）");
				if (count == total) {
					calllogFinshFlag = true;
					finishWorkCalllog.setVisibility(View.VISIBLE);
					calllogIsBackupImg.setVisibility(View.GONE);
					loadingCalllog.setVisibility(View.GONE);
					calImage.setBackgroundResource(R.drawable.calllog);
				}
			}
			// Runs after every progress message and proceeds only once every selected type has
			// finished. Example: with contacts and SMS selected, contacts at 30/30 and SMS at
			// 40/100 leave smsBackupFlag true against smsFinshFlag false, so nothing happens yet.
			if (contactBackupFlag == contactFinshFlag
					&& smsBackupFlag == smsFinshFlag
					&& calllogBackupFlag == calllogFinshFlag) {
				// Without apps the restore ends here; with apps, completion is shown later by the
				// install path.
				if (!appBackupFlag) {
					restore_start_background.setVisibility(View.GONE);
					restore_end_background.setVisibility(View.VISIBLE);
					step2.finish();
					restoreFinshs.setVisibility(View.VISIBLE);
					isRunnabling = false;
					ServerImpl.getInstance().reportInfo(13, 0, null);
				}
				if (appBackupFlag) {
					if (RootChecker.getRootType() == 2
							&& (new File("/data/app/")).exists()) {
						autoInstall();
					} else {
						installAPKMethon();
					}
				}
			}
		}
	};

	/**
	 * Posts each progress report to mHandler, so the view updates run on the main thread whichever
	 * thread calls this callback.
	 */
	class UpdateRestoreCount {
		public void callback(int type, int count, int total) {
			mHandler.sendMessage(mHandler.obtainMessage(0, new int[] { type,
					count, total }));
		}
	}

	/**
	 * Runs the blocking data restore for the selected types off the main thread; onPostExecute
	 * records the restore time after restoreDataByState returns.
	 */
	class startRestoreDataTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			BackupAndRestoreWay.getInstance().restoreDataByState(
					contactBackupFlag, smsBackupFlag, calllogBackupFlag,
					new UpdateRestoreCount());
			return getString(R.string.restore_finish);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			recordTime();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press while a restore runs asks for confirmation; returning true
		// keeps the activity open until the user chooses to quit.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (isRunnabling) {
				CustomAlertDialog dialog_show = new CustomAlertDialog(
						RestroeActivity.this);
				dialog_show
						.setMessage(getString(R.string.is_data_backup_or_restoring));
				dialog_show
						.setButtons(
								new String[] {
										getString(R.string.dialog_button_quit),
										getString(R.string.dialog_button_cancel) },
								new CustomAlertDialog.CustomOnClickListener() {
									@Override
									public void onClick(Dialog dialog,
											int which) {
										switch (which) {
										case 0:
											new startRestoreDataTask()
													.cancel(true);
											dialog.dismiss();
											isRunnabling = false;
											finish();
											break;
										default:
											dialog.dismiss();
											break;
										}
									}
								});
				dialog_show.show();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Walks the APK backup directory on a new thread, installing one file per step and reporting
	 * through handler. A failure before any success sends what 2 and stops, so the interactive
	 * installer takes over; later failures are counted and skipped. What 3 is sent only when
	 * successes plus failures cover every file: three files that succeed, fail and succeed give 2
	 * + 1 = 3, and an empty directory sends it at once.
	 */
	public void autoInstall() {// 手机root，静默安装apk包
		new Thread() {
			public void run() {
				try {
					String backPath = Constants.DIR_APK_BACKUP;
					File file = new File(backPath);
					if (!file.exists()) {
						file.mkdir();
					}
					File[] apkFiles = file.listFiles();
					int sucess = 0;
					int fail = 0;
					for (File f : apkFiles) {
						String apkPath = f.getAbsolutePath();
						// Clearing isRunnabling, as quitting from the back dialog does, stops the
						// loop before the next file.
						if (!isRunnabling) {
							break;
						}
						if (install(apkPath)) {
							sucess++;
							handler.sendMessage(handler.obtainMessage(1,
									sucess));
						} else {
							if (sucess == 0) {
								handler.sendMessage(handler.obtainMessage(2,
										fail));
								break;
							}
							fail++;
						}
					}
					if ((sucess + fail) == apkFiles.length) {
						handler.sendMessage(handler.obtainMessage(3,
								apkFiles.length));
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * Copies one APK into /data/app through a su shell and reports whether the shell printed an
	 * error. The result is true when stderr reaches end of stream empty, or when its first read
	 * holds no "cp"; any exception gives false.
	 */
	private boolean install(String path) {
		boolean result = false;
		Process process = null;
		DataOutputStream os = null;
		DataInputStream in = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			in = new DataInputStream(process.getErrorStream());
			File oldFile = new File(path);
			// Spaces are removed by renaming the file itself, so the name that is copied has none.
			if (path.contains(" ") && oldFile.exists()) {
				path = path.replace(" ", "");
				File newFile = new File(path);
				oldFile.renameTo(newFile);
			}
			// quote the path so the root shell takes it as a single argument
			String command = "cp '" + path.replace("'", "'\\''")
					+ "' /data/app\n";
			// Each ' in the path becomes '\'' (close the quote, an escaped quote, reopen), so
			// a'b.apk is sent as 'a'\''b.apk'.
			os.write(command.getBytes());
			os.flush();
			// Waits two seconds for the copy before closing stdin; closing it gives the shell end
			// of input so it exits, and stderr then ends when nothing was printed.
			Thread.sleep(2000);
			if (os != null) {
				os.close();
			}
			byte[] mBuffer = new byte[4096];
			// A single read of up to 4096 bytes; -1 means the shell closed stderr without writing,
			// which is taken as success.
			int read = in.read(mBuffer);
			if (read >= 0) {
				String output = new String(mBuffer, 0, read);
				// Output that mentions cp is taken as a copy error message.
				if (!output.contains("cp")) {
					process.destroy();
					result = true;
				}
			} else {
				process.destroy();
				result = true;
			}
		} catch (Exception e) {
			result = false;
		} finally {
			// 结束root shell，它的输出流随之关闭
			if (process != null) {
				process.destroy();
			}
		}
		return result;
	}
	

	@Override
	protected void onDestroy() {
		// Removes this activity from the list it joined in onCreate.
		PckInfo.activityList.remove(this);
		super.onDestroy();
	}
}
