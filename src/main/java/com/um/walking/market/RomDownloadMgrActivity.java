/*
 * Shows ROM downloads on two swipeable pages: page 0 lists downloads in progress and page 1 lists
 * finished ones, with a tab for each. Both lists come from DownloadQueueManager, and the two item
 * adapters call back into onManage (start or pause) and onFlash. While the activity is resumed, a
 * progress receiver refreshes both lists, and the "need_notification" preference is set false; it
 * is set true again on pause. onCreate sets the queue manager's clean-data flag to false and
 * starts DownloadService; onDestroy sets it to true and starts the service again. A long press on
 * a downloading row records its position in itemLongClickPos, which the context-menu actions then
 * read.
 */
package com.um.walking.market;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.um.walking.flash.FlashActivity;
import com.um.walking.market.db.DBOperateHelper;
import com.um.walking.market.download.DownloadQueueManager;
import com.um.walking.market.download.DownloadService;
import com.um.walking.service.R;
import com.um.walking.ui.custom.CustomAlertDialog;
import com.um.walking.util.PckInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RomDownloadMgrActivity extends Activity implements
		ViewPager.OnPageChangeListener, DownLoadingItemAdapter.OnManageListener,
		DownLoadedItemAdapter.OnFlashListener {

	/**
	 * Value sent in the "cmd" extra, together with the item URL, when onManage pauses a download.
	 */
	private final static int Stop_Download_Cmd = 1;
	/**
	 * Action of the command broadcasts that sendCommand sends.
	 */
	private static final String INTENT_ACTION = "android.intent.action.WALKING_COMMAND";

	/**
	 * Action the progress receiver is registered for while the activity is resumed.
	 */
	private static final String FILTER_ACTION =
			"android.intent.action.WALKING_PROGRESS";

	private ViewPager viewPager;

	private ImageButton returnBtn;

	private TextView loadingTab;
	private TextView loadedTab;

	/**
	 * Index 0 is the downloading page and index 1 the downloaded page; switchView, switchTab and
	 * the pager adapter all rely on this order.
	 */
	private ArrayList<View> viewList = new ArrayList<View>(); // 左右滑动的页面
	private ListView loadingListView;
	private ListView loadedListView;
	/**
	 * Both lists are handed to their adapters in initData, and rows are removed from these same
	 * lists before notifyDataSetChanged is called.
	 */
	private List<DownloadFileItem> loadingFileList = null;
	private List<DownloadFileItem> loadedFileList = null;

	private DownLoadingItemAdapter loadingAdapter;
	private DownLoadedItemAdapter loadedAdapter;

	/**
	 * Registered in onResume and unregistered in onPause, so progress broadcasts refresh the lists
	 * only while the activity is visible.
	 */
	private DownLoadProgressReceiver progressReceiver =
			new DownLoadProgressReceiver();

	// 是否从通知栏跳转而来
	private boolean isFromNotification = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rom_download_layout);
		PckInfo.activityList.add(this);

		// Read before initView, because initView checks it to open the downloaded page directly.
		isFromNotification = getIntent().getBooleanExtra("from_notification",
				false);

		// initView must run first, because initData sets adapters on the list views that initView
		// creates.
		initView();
		initData();
		
		// Set false here and true in onDestroy; each change is followed by a startService call so
		// the service sees the new value.
		DownloadQueueManager.getInstance().setCleanData(false);
		startService(new Intent(this, DownloadService.class));
	}
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(progressReceiver, new IntentFilter(FILTER_ACTION));
		// Stored as false while the screen is visible; onPause stores true again.
		modifyNotificationFlag(false);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Progress broadcasts are missed while the receiver is unregistered, so the lists are
		// redrawn when the activity comes back.
		loadingAdapter.notifyDataSetChanged();
		loadedAdapter.notifyDataSetChanged();
		viewPager.invalidate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(progressReceiver);
		modifyNotificationFlag(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PckInfo.activityList.remove(this);
		DownloadQueueManager.getInstance().setCleanData(true);
		Intent intent = new Intent(this, DownloadService.class);
		startService(intent);
		loadingFileList = null;
		loadedFileList = null;
	}

	/**
	 * 每次页面消失，显示的时修改是否需要显示通知
	 * 
	 * @param isNeed
	 *            是否判断标志
	 */
	public void modifyNotificationFlag(boolean isNeed) {

		// Uses the private "walkingassistor" preferences file; commit writes the value before
		// returning.
		SharedPreferences sp = getSharedPreferences(
				"walkingassistor", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();

		editor.putBoolean("need_notification", isNeed);
		editor.commit();
	}

	private void initView() {
		returnBtn = (ImageButton) findViewById(R.id.return_btn);
		returnBtn.setOnClickListener(onClickListener);

		LayoutInflater inflater = LayoutInflater.from(this);

		// 正在下载的View和ListView
		View loadingView = inflater.inflate(R.layout.downloading_layout, null);
		loadingListView = (ListView) loadingView
				.findViewById(R.id.list_downloading);
		// The downloading list builds a context menu on long press, while the downloaded list
		// below goes straight to a delete dialog.
		loadingListView.setOnCreateContextMenuListener(onCreateContextMenuListener);

		// 下载完成的View和ListView
		View loadedView = inflater.inflate(R.layout.downloaded_layout, null);
		loadedListView = (ListView) loadedView.findViewById(R.id.list_downloaded);
		loadedListView.setOnItemLongClickListener(loadedLongClickListener);

		// 添加进viewList中
		viewList.add(loadingView);
		viewList.add(loadedView);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// Swiping calls onPageSelected, which moves focus to the matching tab.
		viewPager.setOnPageChangeListener(this);

		DownLoadMgrPagerAdapter adapter = new DownLoadMgrPagerAdapter();
		viewPager.setAdapter(adapter);

		loadingTab = (TextView) findViewById(R.id.downloading);
		// When a tab gains focus, its click handler runs and the pager switches page.
		loadingTab.setOnFocusChangeListener(onFocusChangeListener);
		loadingTab.setOnClickListener(onClickListener);
		// viewPager is assigned above this line, so the focus-then-click chain can call switchView
		// safely if it fires here.
		loadingTab.requestFocus();

		loadedTab = (TextView) findViewById(R.id.downloaded);
		loadedTab.setOnFocusChangeListener(onFocusChangeListener);
		loadedTab.setOnClickListener(onClickListener);

		// 如果为从通知栏中跳转，则直接跳动到下载完成的界面
		if (isFromNotification) {
			// Focusing the loaded tab and setting page 1 directly both lead to the downloaded
			// page.
			switchTab(1);
			switchView(1);
		}
	}

	private void initData() {
		loadingFileList = DownloadQueueManager.getInstance().getDownloadingTask(this);
		loadedFileList =  DownloadQueueManager.getInstance().getDownloadedTask(this);
		loadingAdapter = new DownLoadingItemAdapter(this, loadingFileList);
		loadingAdapter.setOnManageListener(this);

		loadedAdapter = new DownLoadedItemAdapter(this, loadedFileList);
		loadedAdapter.setOnFlashListener(this);

		loadingListView.setAdapter(loadingAdapter);
		loadedListView.setAdapter(loadedAdapter);
	}

	/**
	 * ViewPager适配器
	 * 
	 */
	private class DownLoadMgrPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Always 2, the downloading and downloaded pages.
			return viewList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList.get(position), position);
			return viewList.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the view itself, so identity comparison is enough.
			return view == object;
		}

	}

	public void switchView(int index) {
		viewPager.setCurrentItem(index);
	}

	/**
	 * Indexes other than 0 and 1 change nothing.
	 */
	public void switchTab(int index) {
		if (index == 0) {
			loadingTab.requestFocus();
		} else if (index == 1) {
			loadedTab.requestFocus();
		}
	}

	public void updateProgress(Bundle bundle) {

		// Bundle.getInt returns 0 for a missing key, so a bundle with neither key counts as equal;
		// for example, length 5242880 and size 5242880 also show the toast.
		int length = bundle.getInt("length");
		int size = bundle.getInt("size");

		if (length == size) {
			Toast.makeText(getApplicationContext(), "Rom包已经下载完成", Toast.LENGTH_LONG)
					.show();
		}
		loadingAdapter.notifyDataSetChanged();
		loadedAdapter.notifyDataSetChanged();
	}

	/**
	 * 下载进度广播接收器，收到后刷新列表
	 */
	private class DownLoadProgressReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateProgress(intent.getExtras());
		}

	}

	/**
	 * 删除离线下载的Rom
	 */
	public void delRom(int pos) {

		// The stored path is rewritten into the renamed file's path: savePath "/sdcard/rom/a1.zip"
		// with name "MyRom" becomes "/sdcard/rom/MyRom.zip". The extension is taken from the last
		// dot in the whole path, so savePath must contain a dot.
		DownloadFileItem fileItem = loadedFileList.get(pos);
		
		String savePath = fileItem.getSavePath();

		String newPath = savePath.substring(0, savePath.lastIndexOf("/") + 1)
				+ fileItem.getName() + savePath.substring(savePath.lastIndexOf("."));// 文件重命名后的路径

		File file = new File(newPath);
		if (file.exists()) {
			// The file is deleted on a background thread, while the database row and list entry
			// are removed right away.
			delFile(newPath);
		}
		
		new DBOperateHelper(this).deleteData(loadedFileList.get(pos).getRomId());
		loadedFileList.remove(pos);
		loadedAdapter.notifyDataSetChanged();
	}

	/**
	 * 显示删除下载rom对话框
	 */
	public void showDeleteDialog(final int pos) {
		CustomAlertDialog dlg = new CustomAlertDialog(this);
		dlg.setMessage(getString(R.string.del_confirm));
		// Button index 0 is confirm and 1 is cancel; only confirm deletes.
		dlg.setButtons(new String[] { getString(R.string.confirm),
				getString(R.string.dialog_button_cancel) },
				new CustomAlertDialog.CustomOnClickListener() {

					@Override
					public void onClick(Dialog dialog, int btnIndex) {
						dialog.dismiss();
						if (btnIndex == 0) {
							delRom(pos);
						}
					}
				});
		dlg.show();
	}
	
	/**
	 * 异步删除文件
	 * 
	 * @param path
	 *            下载文件保存路径
	 */
	public void delFile(final String path) {

		// Runs the deletion off the UI thread; any exception is printed and the result of delete
		// is not checked.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					File file = new File(path);
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
		}.execute();
	}
	
	
	/**
	 * 重新下载
	 */
	public void resetDownloadTask(){
		System.out.println("重新下载" + itemLongClickPos);
		// Relies on itemLongClickPos, which was set when the context menu was built for this row.
		DownloadFileItem fileItem = loadingFileList.get(itemLongClickPos);
		// State 1 marks the item to be downloaded; the database is updated by URL, and the service
		// is started so it picks the item up.
		fileItem.setState(1);
		new DBOperateHelper(this).updateData(fileItem.getUrl(), 1);
		startService(new Intent(this, DownloadService.class));
	}
	
	/**
	 * 删除下载
	 */
	public void delDownloadTask() {
		System.out.println("删除下载" + itemLongClickPos);

		// 判断下载任务是否正在下载
		if (loadingFileList.get(itemLongClickPos).getState() == 1) {
			CustomAlertDialog dlg = new CustomAlertDialog(this);
			dlg.setMessage(this.getString(R.string.del_task_tip));
			dlg.setButtons(new String[] { this.getString(R.string.confirm)},
					new CustomAlertDialog.CustomOnClickListener() {

						@Override
						public void onClick(Dialog dialog, int btnIndex) {
							dialog.dismiss();
						}
					});
			dlg.show();
			dlg.show();
		} else {
			
			// Unlike finished items, an unfinished item's file is deleted at savePath itself, with
			// no rename.
			DownloadFileItem fileItem = loadingFileList.remove(itemLongClickPos);
			loadingAdapter.notifyDataSetChanged();
			
			// 删除数据库数据
			new DBOperateHelper(this).deleteData(fileItem.getRomId());
			
			String path = fileItem.getSavePath();
			File file = new File(path);
			if (file.exists()) {
				this.delFile(path);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 0 and 1 match the ids given to menu.add in onCreateContextMenuListener.
		switch (item.getItemId()) {
		case 0:
			resetDownloadTask();
			break;
		case 1:
			delDownloadTask();
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		switchTab(position);
	}

	// 下载完成ListView的长按监听器
	private AdapterView.OnItemLongClickListener loadedLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int pos, long id) {
			showDeleteDialog(pos);
			return true;
		}

	};
	/**
	 * Written when the downloading list builds a context menu and read by resetDownloadTask and
	 * delDownloadTask; it starts at 0.
	 */
	private int itemLongClickPos = 0;
	private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			itemLongClickPos = info.position;
			// The reset entry is offered only for state 2, while the delete entry is always added.
			if (loadingFileList.get(itemLongClickPos).getState() == 2) {
				menu.add(0, 0, 0, R.string.reset_download);	
			}
			
			menu.add(0, 1, 1, R.string.del_download);	
						
		}
	};
	// 获得焦点时的监听器
	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View view, boolean focused) {
			if (focused) {
				// Moving focus onto a tab, for example with a D-pad, acts like clicking it.
				view.performClick();
			}
		}
	};

	// 单击监听器
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {

			case R.id.return_btn:
				finish();
				break;
			case R.id.downloading:
				switchView(0);
				break;
			case R.id.downloaded:
				switchView(1);
				break;
			default:
				break;
			}
		}
	};

	// 开始/暂停下载回调
	@Override
	public void onManage(int pos) {

		// Positions beyond the list are ignored, and so is any state other than 0 or 1.
		if (pos < loadingFileList.size() && loadingAdapter != null) {

			DownloadFileItem item = loadingFileList.get(pos);

			int state = item.getState();
			// State 0 to 1 marks the item for the service and starts the service, which may have
			// stopped meanwhile; the 1 to 0 pause sends a broadcast to the service, keyed by the
			// item's URL.
			if (state == 0) {
				// Going from state 0 to 1 starts the service, which may have stopped in the
				// meantime.
				item.setState(1);
				loadingAdapter.notifyDataSetChanged();
				startService(new Intent(this, DownloadService.class));
			} else if (state == 1) { // 暂停下载，发cmd=1广播到后台下载service
				item.setState(0);
				loadingAdapter.notifyDataSetChanged();
				sendCommand(Stop_Download_Cmd, item.getUrl());
			}
		}

	}

	/**
	 * Sends a broadcast with INTENT_ACTION and the extras "cmd" and "url".
	 */
	public void sendCommand(int cmd, String url) {
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION); // 动作

		Bundle bundle = new Bundle();
		bundle.putInt("cmd", cmd);
		bundle.putString("url", url);
		intent.putExtras(bundle);

		sendBroadcast(intent); // 发送
	}

	// 刷机回调
	@Override
	public void onFlash(int pos) {

		// 判断文件是否存在
		DownloadFileItem fileItem = loadedFileList.get(pos);
		String savePath = fileItem.getSavePath();
		String newPath = savePath.substring(0, savePath.lastIndexOf("/") + 1)
				+ fileItem.getName() + savePath.substring(savePath.lastIndexOf("."));// 文件重命名后的路径

		File file = new File(newPath);
		if (file.exists()) {
			Intent intent = new Intent(RomDownloadMgrActivity.this,
					FlashActivity.class);
			intent.putExtra("romPath", newPath);
			startActivity(intent);
		} else {
			Toast.makeText(RomDownloadMgrActivity.this, R.string.del_rom_tip,
					Toast.LENGTH_SHORT).show();

			// 删除数据库数据
			new DBOperateHelper(this).deleteData(fileItem.getRomId());

			loadedFileList.remove(pos);

			loadedAdapter.notifyDataSetChanged();
		}
	}

}
