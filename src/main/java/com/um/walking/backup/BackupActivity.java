/*
 * Shows the backup screen where the user picks which phone data to back up and watches the backup
 * progress. onCreate shows a loading dialog while getCounts reads the contact, SMS, call log and
 * app counts off the main thread, and setCounts then displays them. The start button checks
 * external storage space and then runs startBackupDataTask, which hands the four selection flags
 * and an UpdateBackupCount callback to BackupAndRestoreWay. Each callback posts {type, count,
 * total} to mHandler, which updates that category's row on the UI thread; once each selected
 * category reports count equal to total, the temporary backup folders replace the final ones. The
 * back key, the return button and the handler share isRunnabling to block leaving in the middle of
 * a backup.
 */
package com.um.walking.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.um.walking.GlobalApp;
import com.um.walking.protocol.ServerImpl;
import com.um.walking.service.R;
import com.um.walking.ui.custom.CustomAlertDialog;
import com.um.walking.ui.custom.StepView;
import com.um.walking.util.Constants;
import com.um.walking.util.FileUtil;
import com.um.walking.util.PckInfo;
import com.um.walking.util.SDCardUtil;

import java.io.File;

/**
 * 该类为备份主页面的显示
 * 
 * */
public class BackupActivity extends Activity {

	/** 联系人是否备份的图标 */
	private ImageView contactIsBackupImg;
	/** 短信是否备份的图标 */
	private ImageView smsIsBackupImg;
	/** 通话记录是否备份的图标 */
	private ImageView calllogIsBackupImg;
	/** 应用是否备份的图标 */
	private ImageView appIsBackupImg;

	/** 联系人的数目 */
	private TextView contactCount;
	/** 短信的数目 */
	private TextView smsCount;
	/** 通话记录的数目 */
	private TextView calllogCount;
	/** 应用的数目 */
	private TextView appCount;

	/** 开始备份的按钮 */
	private Button startBackup;
	/** 返回按钮 */
	private ImageButton returnBt;

	/** 应用大小 */
	private long apksize = 0;

	/** 短信是否备份的标识,true代表备份,false代表不备份 */
	private boolean smsBackupFlag = false;
	/** 联系人是否备份的标识,默认备份 */
	private boolean contactBackupFlag = true;
	/** 通话记录是否备份的标识,true代表备份,false代表不备份 */
	private boolean calllogBackupFlag = false;
	/** 应用是否备份的标识,true代表备份,false代表不备份 */
	private boolean appBackupFlag = false;

	/** 联系人备份完成提示 */
	private ImageView finishWorkContact;
	/** 短信备份完成提示动书 */
	private ImageView finishWorkSms;
	/** 通话记录备份完成动画提示 */
	private ImageView finishWorkCalllog;

	/** 应用备份完成动画提示 */
	private ImageView finishWorkApp;
	/** 加载动画 */
	private ImageView loadingSms, loadingCalllog, loadingApp, loadingContact;

	/** 短信、通话记录、应用的选择区域 */
	private LinearLayout apk_linear, sms_linear, calllog_linear;
	/** 是否正在备份 */
	private boolean isRunnabling = false;

	/** Dialog */
	private Dialog curDialog;

	/** context */
	private Context context;

	/** stepView */
	private StepView stepView;
	/**
	 * The steps of stepView, in order. step1 is marked finished when a backup starts, and step2 is
	 * marked finished when mHandler sees that all selected categories are done.
	 */
	private StepView.Step step1, step2, step3;
	/** 短信图标 */
	private ImageView smsImage;
	/** 通话记录 */
	private ImageView calImage;
	/** 应用图标 */
	private ImageView appImage;
	/** 联系人图标 */
	private ImageView conImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_act);
		PckInfo.activityList.add(this);

		context = GlobalApp.getContext();

		// The progress dialog stays up until getCounts' onPostExecute dismisses it, and curDialog
		// keeps the reference it needs for that.
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setMessage(this.getString(R.string.is_update_data));
		dialog.setProgressBar(true);
		dialog.show();
		this.curDialog = dialog;
		// getCounts starts before initView without harm. Its onPostExecute is delivered on the
		// main thread, so setCounts cannot run until onCreate has returned and the views are
		// assigned.
		getCounts();
		initView();
		eventsDealWith();

	}

	/**
	 * The sum of the counts of the selected categories, recomputed on each start tap. It only
	 * decides whether there is anything to back up.
	 */
	private int phoneTotal;
	/** 联系人备份是否成功的标识 */
	boolean contactFinshFlag = false;
	/** 短信备份是否成功的标识 */
	boolean smsFinshFlag = false;

	/** 通话记录备份是否成功的标识 */
	boolean calllogFinshFlag = false;

	/** 应用备份是否成功的标识 */
	boolean appFinshFlag = false;

	/** 各控件的点击事件 */
	private void eventsDealWith() {
		startBackup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 取得sdcard可用空间的大小
				int sd_size = SDCardUtil.getAvailableCapacity();
				// 单位为Byte，将apksize转换为M
				float apkMsize = apksize / 1024 / 1024.0f;
				// 将小数点后的位数四舍五入
				long total = Math.round(apkMsize);

				// Megabytes needed beyond the base 10: the rounded apk size plus 20 when apps are
				// selected, otherwise 0. Example: an apksize of 157286400 bytes becomes 153600
				// after integer division by 1024, then 150.0f, so total is 150 and totalsize is
				// 170, and sd_size must exceed 180.
				long totalsize = 0;

				if (appBackupFlag) {
					totalsize = total + 20;
				}

				// Without mounted external storage no backup starts, and only a one-button dialog
				// is shown.
				if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					if (sd_size > (10 + totalsize)) {

						// Rejects the tap when no category is selected.
						if (!contactBackupFlag && !smsBackupFlag
								&& !calllogBackupFlag && !appBackupFlag) {
							Toast.makeText(context,
									getString(R.string.select_backup_pro),
									Toast.LENGTH_SHORT).show();
						} else {
							// Reset before summing so that repeated taps do not accumulate.
							phoneTotal = 0;

							if (contactBackupFlag) {
								phoneTotal += conatctNum;
							}
							if (smsBackupFlag) {
								phoneTotal += smsNum;
							}
							if (calllogBackupFlag) {
								phoneTotal += calllogNum;
							}
							if (appBackupFlag) {
								phoneTotal += appNum;
							}

							// Selected categories that are all empty start nothing; for example,
							// only contacts selected with conatctNum at 0.
							if (phoneTotal == 0) {
								Toast.makeText(context,
										getString(R.string.no_back_contentdata),
										Toast.LENGTH_SHORT).show();
							} else {
								// From here isRunnabling makes the return button and the back key
								// refuse a plain exit. The start button and the selection rows
								// also stop taking clicks.
								isRunnabling = true;
								step1.finish();

								startBackup.setClickable(false);
								startBackup.setBackgroundResource(R.drawable.btn_selector);
								sms_linear.setClickable(false);
								calllog_linear.setClickable(false);
								apk_linear.setClickable(false);

								// The backup runs on the task's worker thread, and its progress
								// reaches the screen only through mHandler.
								new startBackupDataTask()
										.execute(1000);
							}

						}

					} else {
						// Not enough space: the message puts the required amount, 10 + totalsize,
						// between two string parts.
						final CustomAlertDialog dialog = new CustomAlertDialog(
								BackupActivity.this);
						dialog.setMessage(getString(R.string.sdspace_little_qian)
								+ String.valueOf(10 + totalsize)
								+ getString(R.string.sdspace_little_hou));
						dialog.setButtons(
								new String[] { getString(R.string.i_know) },
								new CustomAlertDialog.CustomOnClickListener() {
									@Override
									public void onClick(Dialog dialog,
											int which) {
										if (which == 0) {
											isRunnabling = false;
											dialog.dismiss();
										} else {
											dialog.dismiss();
										}
									}
								});
						dialog.show();
					}

				} else {
					final CustomAlertDialog dialog = new CustomAlertDialog(
							BackupActivity.this);
					dialog.setMessage(getString(R.string.sd_extract));
					dialog.setButtons(new String[] {
							getString(R.string.dialog_button_confirm) },
							new CustomAlertDialog.CustomOnClickListener() {
								@Override
								public void onClick(Dialog dialog, int which) {
									if (which == 0) {
										isRunnabling = false;
										dialog.dismiss();
									} else {
										dialog.dismiss();
									}
								}
							});
					dialog.show();
				}

			}
		});

		returnBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While a backup runs, the return button only shows a toast; the back key instead
				// offers a quit dialog in onKeyDown.
				if (isRunnabling) {
					Toast.makeText(context,
							getString(R.string.is_backing_data),
							Toast.LENGTH_SHORT).show();
				} else {
					finish();
				}
			}
		});

		// The finish button is made visible only by the completion block in mHandler, and it
		// closes the screen.
		backupfinshs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BackupActivity.this.finish();

			}
		});

		sms_linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling is allowed only when the category has items. A count of zero shows a
				// toast, and a negative count does nothing.
				if (smsNum > 0) {
					smsBackupFlag = !smsBackupFlag;
					smsIsBackupImg
							.setBackgroundResource(smsBackupFlag ? R.drawable.is_select
									: R.drawable.no_select);
				} else if (smsNum == 0) {
					Toast.makeText(context, getString(R.string.no_data),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		calllog_linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as the SMS row, applied to calllogNum.
				if (calllogNum > 0) {
					calllogBackupFlag = !calllogBackupFlag;
					calllogIsBackupImg
							.setBackgroundResource(calllogBackupFlag ? R.drawable.is_select
									: R.drawable.no_select);
				} else if (calllogNum == 0) {
					Toast.makeText(context, getString(R.string.no_data),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		apk_linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as the SMS row, applied to appNum, which already excludes this app.
				if (appNum > 0) {
					appBackupFlag = !appBackupFlag;
					appIsBackupImg
							.setBackgroundResource(appBackupFlag ? R.drawable.is_select
									: R.drawable.no_select);
				} else if (appNum == 0) {
					Toast.makeText(context, getString(R.string.no_data),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Binds the views and builds the three-step indicator. It must run before eventsDealWith,
	 * which attaches listeners to these fields.
	 */
	private void initView() {
		sms_linear = (LinearLayout) findViewById(R.id.sms_linear);
		calllog_linear = (LinearLayout) findViewById(R.id.calllog_linear);
		apk_linear = (LinearLayout) findViewById(R.id.apk_linear);

		back_end_background = (LinearLayout) findViewById(R.id.back_end_background);
		back_start_background = (LinearLayout) findViewById(R.id.back_start_background);
		contactIsBackupImg = (ImageView) findViewById(R.id.contact_select_img);
		// The contact check image takes no clicks and no listener is set for the contact row here,
		// so contactBackupFlag keeps its initial true.
		contactIsBackupImg.setClickable(false);
		smsIsBackupImg = (ImageView) findViewById(R.id.sms_select_img);
		calllogIsBackupImg = (ImageView) findViewById(R.id.calllog_select_img);
		appIsBackupImg = (ImageView) findViewById(R.id.app_select_img);

		contactCount = (TextView) findViewById(R.id.contact_count);
		smsCount = (TextView) findViewById(R.id.sms_count);
		calllogCount = (TextView) findViewById(R.id.calllog_count);
		appCount = (TextView) findViewById(R.id.app_count);

		startBackup = (Button) findViewById(R.id.startbackup);
		returnBt = (ImageButton) findViewById(R.id.return_bt);
		backupfinshs = (Button) findViewById(R.id.backfinishs);

		loadingContact = (ImageView) findViewById(R.id.loading_contact);
		// Each loading image gets the loading animation as its background. mHandler later casts
		// that background to AnimationDrawable and starts it.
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
		// The steps are inner-class instances of stepView and are added in display order.
		step1 = stepView.new Step(getString(R.string.select_content));
		step2 = stepView.new Step(getString(R.string.s_backing));
		step3 = stepView.new Step(getString(R.string.finish));
		stepView.addStep(step1);
		stepView.addStep(step2);
		stepView.addStep(step3);
		
	}

	/** 设备中 所有数据的数据量 */
	private int smsNum, conatctNum, calllogNum, appNum;
	/** 备份开始与完成时显示的区域 */
	private LinearLayout back_start_background, back_end_background;
	/** 完成按钮 */
	private Button backupfinshs;

	/**
	 * 设置联系人，短信等的个数
	 */
	private void setCounts() {
		// Empty categories lose their check image, so they show no selection state.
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
		// Counts read as （12 + unit + ）, with the units taken from string resources. mHandler
		// later rewrites these labels as count/total.
		contactCount.setText("（" + conatctNum + getString(R.string.l_bit) + "）");
		smsCount.setText("（" + smsNum + getString(R.string.l_item) + "）");
		calllogCount.setText("（" + calllogNum + getString(R.string.l_item) + "）");
		appCount.setText("（" + appNum + getString(R.string.l_one) + "）");
	}

	/**
	 * 获取联系人，短信等的个数
	 */
	private void getCounts() {

		// The four counts and apksize are written on the worker thread. setCounts and the start
		// button read them on the main thread once onPostExecute has run.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				// 获取联系人，短信信息等数目
				PhoneDataCount mCount = new PhoneDataCount(context);
				smsNum = mCount.getPhoneDataSmsCount();
				conatctNum = mCount.getPhoneDataContactCount();
				calllogNum = mCount.getPhoneDataCalllogCount();
				appNum = mCount.getPhoneDataAppCount() - 1;// 包含自己这个应用
				// 计算应用的大小
				try {
					// If this throws, apksize stays 0, so the space check then adds only the fixed
					// 20 for apps.
					apksize = new GetApkTotalSize().getSizeToByApkName();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				setCounts();
				// Dismissed only if the dialog still exists and is showing.
				if (curDialog != null && curDialog.isShowing()) {
					curDialog.dismiss();
				}
			}

		}.execute();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first press of the back key is handled. Repeats from holding the key fall
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			if (isRunnabling) {
				CustomAlertDialog dialog = new CustomAlertDialog(BackupActivity.this);
				dialog.setMessage(getString(R.string.is_data_backup_or_backuping));
				dialog.setButtons(new String[] {
						getString(R.string.dialog_button_quit),
						getString(R.string.dialog_button_cancel) },
						new CustomAlertDialog.CustomOnClickListener() {
							@Override
							public void onClick(Dialog dialog, int which) {
								// Index 0 is the quit button, which closes the dialog and the
								// activity; any other index only closes the dialog.
								if (which == 0) {

									dialog.dismiss();
									finish();

								} else {
									dialog.dismiss();
								}
							}
						});
				dialog.show();
				// Returning true consumes the key, so the default back action does not also close
				// the screen.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 开始备份
	 * 
	 */
	class startBackupDataTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// This runs on the worker thread. Progress is reported through UpdateBackupCount
			// rather than publishProgress; null is returned when a backup write failed.
			boolean ok = BackupAndRestoreWay.getInstance().backUpDataByState(
					contactBackupFlag, smsBackupFlag, calllogBackupFlag,
					appBackupFlag, new UpdateBackupCount());
			return ok ? getString(R.string.finish) : null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// 备份出错：不再算作正在备份，并提示用户
			if (result == null) {
				isRunnabling = false;
				Toast.makeText(context, getString(R.string.backup_fail),
						Toast.LENGTH_SHORT).show();
			}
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

	/**
	 * The handler is created on the main thread when the activity is built, so handleMessage runs
	 * there even when UpdateBackupCount.callback is called from the task's worker thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the array built by UpdateBackupCount. Its type is 0 for contacts, 1 for
			// SMS, 2 for call log and 3 for apps, followed by the items done and the category
			// total.
			int[] args = (int[]) msg.obj;
			int type = args[0];
			int count = args[1];
			int total = args[2];
			// Every message disables the start button and greys its text.
			startBackup.setEnabled(false);
			startBackup.setTextColor(0xff999999);
			if (type == 0) {
				// A contact message with count 0 marks contacts finished at once and leaves the
				// row untouched.
				if (count != 0) {
					loadingContact.setVisibility(View.VISIBLE);
					final AnimationDrawable someAnimation = (AnimationDrawable) loadingContact
							.getBackground();
					someAnimation.start();
					contactIsBackupImg.setVisibility(View.GONE);
					contactCount.setText("（" + count + "/"
							+ total + getString(R.string.l_bit) + "）");

					if (total == 0) {
						contactFinshFlag = true;
						finishWorkContact.setVisibility(View.VISIBLE);
						contactIsBackupImg.setVisibility(View.GONE);
						loadingContact.setVisibility(View.GONE);
						conImage.setBackgroundResource(R.drawable.contact);
					}

					// The row switches to its done state when count reaches total, for example
					// 12/12. The finish flag set here feeds the completion check below.
					if (count == total) {
						contactFinshFlag = true;
						finishWorkContact.setVisibility(View.VISIBLE);
						contactIsBackupImg.setVisibility(View.GONE);
						loadingContact.setVisibility(View.GONE);
						conImage.setBackgroundResource(R.drawable.contact);
					}

				} else {
					contactFinshFlag = true;
				}
			} else if (type == 1) {
				loadingSms.setVisibility(View.VISIBLE);
				final AnimationDrawable someAnimation = (AnimationDrawable) loadingSms
						.getBackground();
				someAnimation.start();
				smsIsBackupImg.setVisibility(View.GONE);
				smsCount.setText("（" + count + "/" + total
						+ getString(R.string.l_item) + "）");
				// Same done-state switch as contacts, for the SMS row.
				if (count == total) {
					smsFinshFlag = true;
					finishWorkSms.setVisibility(View.VISIBLE);
					smsIsBackupImg.setVisibility(View.GONE);
					loadingSms.setVisibility(View.GONE);
					smsImage.setBackgroundResource(R.drawable.sms);
				}
			} else if (type == 2) {
				loadingCalllog.setVisibility(View.VISIBLE);
				final AnimationDrawable someAnimation = (AnimationDrawable) loadingCalllog
						.getBackground();
				someAnimation.start();
				calllogIsBackupImg.setVisibility(View.GONE);
				calllogCount.setText("（" + count + "/"
						+ total + getString(R.string.l_item) + "）");
				if (count == total) {
					calllogFinshFlag = true;
					finishWorkCalllog.setVisibility(View.VISIBLE);
					calllogIsBackupImg.setVisibility(View.GONE);
					loadingCalllog.setVisibility(View.GONE);
					calImage.setBackgroundResource(R.drawable.calllog);
				}
			} else if (type == 3) {
				loadingApp.setVisibility(View.VISIBLE);
				final AnimationDrawable someAnimation = (AnimationDrawable) loadingApp
						.getBackground();
				someAnimation.start();
				appIsBackupImg.setVisibility(View.GONE);
				appCount.setText("（" + count + "/" + total
						+ getString(R.string.l_one) + "）");

				if (count == total) {
					appFinshFlag = true;

					finishWorkApp.setVisibility(View.VISIBLE);
					appIsBackupImg.setVisibility(View.GONE);
					loadingApp.setVisibility(View.GONE);
					appImage.setBackgroundResource(R.drawable.app);
				}
			}

			// Completion holds when each category's finish flag matches its selection flag, so
			// unselected categories (false == false) never block it. Example: with contacts and
			// SMS selected, after 30/30 contacts and 5/5 SMS both finish flags are true and this
			// block runs.
			if (contactBackupFlag == contactFinshFlag
					&& smsBackupFlag == smsFinshFlag
					&& calllogBackupFlag == calllogFinshFlag
					&& appBackupFlag == appFinshFlag) {
				isRunnabling = false;
				step2.finish();
				startBackup.setVisibility(View.GONE);

				backupfinshs.setVisibility(View.VISIBLE);
				back_start_background.setVisibility(View.GONE);
				back_end_background.setVisibility(View.VISIBLE);

				// 统计用户备份信息
				ServerImpl
						.getInstance()
						.reportInfo(12,0,null);

				// For finished categories, the previous final folder is deleted first so that the
				// temp folder can be renamed into its place.
				File userContactFinish = new File(
						Constants.DIR_USERDATA_BACKUP_CONTACT);
				File userSmsFinish = new File(Constants.DIR_USERDATA_BACKUP_SMS);
				File userCalllogFinish = new File(
						Constants.DIR_USERDATA_BACKUP_CALLLOG);
				File userApkFinish = new File(Constants.DIR_APK_BACKUP);

				if (contactFinshFlag && userContactFinish.exists()) {
					FileUtil.delDir(userContactFinish);
				}
				if (smsFinshFlag && userSmsFinish.exists()) {
					FileUtil.delDir(userSmsFinish);
				}
				if (calllogFinshFlag && userCalllogFinish.exists()) {
					FileUtil.delDir(userCalllogFinish);
				}
				if (appFinshFlag && userApkFinish.exists()) {
					FileUtil.delDir(userApkFinish);
				}

				// All four temp folders are renamed onto their final paths regardless of which
				// categories were selected.
				File userContact = new File(
						Constants.DIR_USERDATA_BACKUP_CONTACT_TEMP);
				userContact.renameTo(userContactFinish);

				File userSms = new File(Constants.DIR_USERDATA_BACKUP_SMS_TEMP);
				userSms.renameTo(userSmsFinish);

				File userCalllog = new File(
						Constants.DIR_USERDATA_BACKUP_CALLLOG_TEMP);
				userCalllog.renameTo(userCalllogFinish);

				File userApk = new File(Constants.DIR_APK_BACKUP_TEMP);
				userApk.renameTo(userApkFinish);
			}

		}
	};

	/**
	 * Passed to the backup routine. Each callback packs its three ints into one array and posts it
	 * to mHandler with what set to 0.
	 */
	class UpdateBackupCount {
		public void callback(int type, int count, int total) {
			mHandler.sendMessage(mHandler.obtainMessage(0, new int[] { type,
					count, total }));
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the entry that onCreate added to PckInfo.activityList.
		PckInfo.activityList.remove(this);
		super.onDestroy();
	}
}
