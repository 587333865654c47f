/*
 * Runs the ROM download loop on an IntentService worker thread, while a broadcast receiver on the
 * main thread accepts stop commands. onHandleIntent polls about every 900 ms. It ends on lost
 * network, a 2G connection, a missing SD card or the user's quit flag, and it starts the next
 * queued task whenever the state is Wait_State. Progress callbacks from Downloader update the
 * queue, the database and listeners, and are throttled while downloading. On completion the file
 * is renamed, the user may be notified and the download is reported to the server. The volatile
 * state field is shared between the loop and exeCommand.
 */
package com.um.walking.market.download;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.um.walking.market.DownloadFileItem;
import com.um.walking.market.RomDownloadMgrActivity;
import com.um.walking.market.db.DBOperateHelper;
import com.um.walking.protocol.ServerImpl;
import com.um.walking.service.R;
import com.um.walking.util.NetUtil;
import com.um.walking.util.SDCardUtil;

import java.io.File;

public class DownloadService extends IntentService implements Downloader.OnProgressListener {
	
	/**
	 * The command receiver is registered for this action. Senders must hold COMMAND_PERMISSION.
	 */
	private final static String FILTER_ACTION = "android.intent.action.WALKING_COMMAND";
	private final static String INTENT_ACTION = "android.intent.action.WALKING_PROGRESS";
	/** 只有本程序(同一签名)能发下载命令 */
	private final static String COMMAND_PERMISSION = "com.um.walking.service.permission.DOWNLOAD_COMMAND";
	
	/**
	 * This is the only command value that exeCommand acts on.
	 */
	private static final int Stop_Download_Cmd = 1;
	
	private static final int Run_State = 7;
	private static final int Wait_State = 8;
	private static final int Stop_State = 9;
	
	private CommandReceiver commandReceiver = new CommandReceiver();
	
	private volatile Downloader mDownloader ;
	
	private volatile int state = Wait_State;				//当前状态，命令在主线程改变它
	
	/**
	 * Number of in-progress callbacks skipped since the last one that was reported.
	 */
	private int onLoadCount = 0;
	
	private Context context = this;
	
	public DownloadService() {
		super("Walking_DownLoad_Service");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(commandReceiver, new IntentFilter(FILTER_ACTION), COMMAND_PERMISSION, null);
		System.out.println("DownloadService - onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(commandReceiver);
		System.out.println("DownloadService - onDestroy");
		// Pauses the current transfer so it does not continue after the service is destroyed.
		if(mDownloader!=null) mDownloader.pause();
		DownloadQueueManager.getInstance().clearData();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// The loop re-checks connectivity on every pass. Losing the network falls through to
			// Stop_State below.
			while(NetUtil.isNetConnected(this)){
				if(NetUtil.is2G(this)){				//目前是2G网络，不执行下载功能
					state = Stop_State;	//改变状态为停止状态
					return;
				}
					
				if(!SDCardUtil.isSDCardExist()){	//当前SD卡不存在
					state = Stop_State;
					return;
				}
				
				if(isUserQuitApp()){				//用户退出了下载模块
					state = Stop_State;
					return;
				}
				
				// If no task in state 1 is found, state stays Wait_State and the next pass tries
				// again.
				if(state == Wait_State){
					if(exeDownloadTask()){
						state = Run_State;
					}
				}
						
				if(mDownloader != null){
					// A finished or failed download returns to Wait_State so the next pass picks
					// another task. The service stops only when no state 0 or state 1 item
					// remains.
					if(mDownloader.isDownloadComplete() || mDownloader.isFailed()){	//完成或失败(状态2)后取下一个任务
						state = Wait_State;
					}
					if((mDownloader.isDownloadComplete() || mDownloader.isFailed()) && isNoDownloadTask()){ 
						state = Stop_State;
						return;
					}
				}else{
					// With no downloader started and nothing pending, the service ends without
					// changing state.
					if(isNoDownloadTask()) return;
				}
				// An interrupt while sleeping is caught by the outer catch, which ends the loop.
				Thread.sleep(900);
			}
			state = Stop_State;				//停止运行
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**用户是否退出了模块*/
	public boolean isUserQuitApp(){
		SharedPreferences preferences = getSharedPreferences("walkingassistor", Context.MODE_PRIVATE);
		return preferences.getBoolean("quit_app", false);
	}
	
	/**得到是否需要通知用户的属性值*/
	public boolean isNeedNotifyUser(){
		SharedPreferences preferences = getSharedPreferences("walkingassistor", Context.MODE_PRIVATE);
		return preferences.getBoolean("need_notification", true);
	}
	
	/**下载完成是否通知用户*/
	public void notifyUserDownloadComplete(boolean isNeed, String romName){
		String text = romName+"Rom包已经下载完成";
		if(isNeed){
			NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent intent = new Intent(this, RomDownloadMgrActivity.class);  
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("from_notification", true);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
			notification.setLatestEventInfo(this, "Rom包下载完成", text, contentIntent);
			manager.notify(1101123, notification);
		}
	}
	
	/**
	 * 执行下载任务
	 * @return 返回true,说明找到了一个需要下载的任务
	 */
	public boolean exeDownloadTask(){
		// A new Downloader is created for each task and replaces the previous reference, so
		// exeCommand always targets the current transfer.
		DownloadQueueManager manager = DownloadQueueManager.getInstance();
		DownloadFileItem downloadFileItem = manager.getDownloadTask(context);
		if(downloadFileItem != null){
			String downUrl = downloadFileItem.getUrl();
			String savePath = downloadFileItem.getSavePath();	//路径
			mDownloader = new Downloader(downUrl, savePath, context);
			mDownloader.setOnProgressListener(this);
			mDownloader.download();
			return true;
		}
		return false;
	}
	
	/**是否没有下载任务了*/
	public boolean isNoDownloadTask(){
		return !DownloadQueueManager.getInstance().isHaveDownloadTask();
	}
	
	/**执行到来的命令**/
	public void exeCommand(int cmd, String url){
		// Acts only while running and only when the url matches the current downloader. The
		// database row is set to state 0, and state returns to Wait_State so the loop may start
		// another task.
		if(state == Run_State && mDownloader != null){
			if(cmd == Stop_Download_Cmd && url.equals(mDownloader.getDownloadUrl())){
				mDownloader.pause();
				state = Wait_State;
				new DBOperateHelper(this).updateData(url, 0);
			}
		}
	}
	
	/**发送进度发生变化的广播*/
	public void sendProgressBroadcast(String url, int length, int size){
		Intent intent = new Intent(INTENT_ACTION);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putInt("length", length);
		bundle.putInt("size", size);
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}
	
	/**修改下载完成后的文件名*/
	public void renameRomFile(String url){
		DBOperateHelper helper = new DBOperateHelper(this);
		DownloadFileItem downloadFileItem = helper.getDownloadFileItem(url);
		if(downloadFileItem != null){
			String path = downloadFileItem.getSavePath();
			// Keeps the directory and extension of the saved path and replaces the base name with
			// the item name. For example, /sdcard/rom/abc.tmp with the name MyRom becomes
			// /sdcard/rom/MyRom.tmp. The path must contain "/" and "." for these substrings.
			String path_new = path.substring(0, path.lastIndexOf("/")+1) + downloadFileItem.getName() + path.substring(path.lastIndexOf("."));
			File file = new File(path);
			if(file.exists()){
				boolean rs = file.renameTo(new File(path_new));
				if(!rs){
					file.renameTo(new File(path_new));
				}
				
				notifyUserDownloadComplete(isNeedNotifyUser(), downloadFileItem.getName());
				
			}else{
				System.out.println("Rename##############@@@@ - failed1 - 文件不存在");
			}
		}else{
			System.out.println("Rename##############@@@@ - failed2 - 无法获取到Rom信息");
		}
	}
	
	@Override
	public void onLoadProgress(String url, int length, int size) {
		if(length == size){
			/**下载完毕********************/
			DownloadQueueManager.getInstance().updateData(length, size, url);
			sendProgressBroadcast(url, length, size);
			new DBOperateHelper(this).updateData(url, length, 3);
			renameRomFile(url);
			
			// Any failure while building or sending the report is swallowed, so completion
			// handling above is not affected.
			try{
				DownloadFileItem df = new DBOperateHelper(this).getDownloadFileItemInfo(url);
				int rid = df.getRomId();
				String fileName = df.getName();
				String source = df.getSource();
				StringBuffer param = new StringBuffer();
				param.append("&rid="+rid)
					.append("&fileName="+fileName)
					.append("&romMdName="+Build.MODEL)
					.append("&manuName="+Build.BRAND)
					.append("&from="+source);
				ServerImpl.getInstance().reportInfo(3, 0, param.toString());
			}catch(Exception e){
			}
			
		}else{
			/**下载中********************/
			if(onLoadCount < 100){
				onLoadCount ++;
				return;
			}
			DownloadQueueManager.getInstance().updateData(length, size, url);
			sendProgressBroadcast(url, length, size);
			new DBOperateHelper(this).updateData(url, length, 1);
			onLoadCount = 0;
		}
		
	}
	
	
	/**
	 * Runs on the main thread. It reads the cmd and url extras and hands them to exeCommand, which
	 * changes the volatile state that the worker loop reads.
	 */
	private class CommandReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			int cmd = intent.getExtras().getInt("cmd");
			String url = intent.getExtras().getString("url");
			exeCommand(cmd, url);
		}
		
	}
	
}
