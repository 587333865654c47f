/*
 * Holds in-memory queues of downloading and downloaded items, shared across the process through
 * static lists and a lazily created singleton. The downloading list is reloaded from the database
 * whenever it is empty. The downloaded list is loaded once, until clearData resets its flag. The
 * download service asks for the next item with state 1 and reports progress through updateData,
 * which moves finished items to the downloaded list. clearData empties both lists only when
 * setCleanData has left cleaning enabled.
 */
package com.um.walking.market.download;

import android.content.Context;

import com.um.walking.market.DownloadFileItem;
import com.um.walking.market.db.DBOperateHelper;

import java.util.ArrayList;
import java.util.List;

public class DownloadQueueManager {
	
	private static DownloadQueueManager instance;
	
	private static ArrayList<DownloadFileItem> downloadingTaskList = new ArrayList<DownloadFileItem>(); 	//下载队列
	private static ArrayList<DownloadFileItem> downloadedTaskList = new ArrayList<DownloadFileItem>(); 		//已下载队列
	private static boolean isDownloadedLoaded = false;						//已下载队列是否已从数据库载入
	
	/**
	 * Index in downloadingTaskList of the item last returned by getDownloadTask. It is -1 until
	 * one is found.
	 */
	private int curIdx = -1;
	
	private boolean isNeedCleanData = true; 							//判断退出本模块时是否需要清除数据
	
	private DownloadQueueManager(){
	}
	
	public static synchronized DownloadQueueManager getInstance(){
		if(instance == null){
			instance = new DownloadQueueManager();
		}
		return instance;
	}
	
	
	/**
	 * Returns the first item in queue order whose state is 1, or null. Items in state 0 are
	 * skipped here, although isHaveDownloadTask still counts them as pending.
	 */
	public DownloadFileItem getDownloadTask(Context context){
		if(downloadingTaskList.size() == 0) {
			initQueueData(context);								//如果DownloadQueueManager的数组为空时，需要从数据库中重新载入
		}
		
		int size = downloadingTaskList.size();
		if(size > 0){
			for(int i=0; i<size; i++){
				DownloadFileItem item = downloadingTaskList.get(i);
				if(item.getState()==1){
					curIdx = i;
					return item;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Appends instead of replacing. Callers invoke it only when the list is empty, so a reload
	 * does not duplicate entries.
	 */
	private void initQueueData(Context context){
		DBOperateHelper operateHelper = new DBOperateHelper(context);
		downloadingTaskList.addAll(operateHelper.getDownLoadingData());
	}
	
	/**向下载队列中添加一个任务*/
	public void addDownloadTask(Context context, DownloadFileItem item){
		if(downloadingTaskList.size() == 0) {
			initQueueData(context);								//如果DownloadQueueManager的数组为空时，需要从数据库中重新载入
		}
		
		// Null items and items whose url is already queued are ignored.
		if(item != null && !isDownloadTaskExist(item.getUrl())){
			downloadingTaskList.add(item);
		}
	}
	
	/**判断下载任务时候存在了**/
	public boolean isDownloadTaskExist(String url){
		boolean isExist = false;
		for(DownloadFileItem item : downloadingTaskList){
			if(url.equals(item.getUrl())){
				isExist = true;
				break;
			}
		}
		return isExist;
	}
	
	/**
	 * 更新队列
	 * @param loadSize 当前已经下载的文件大小
	 * @param totalSize 文件总大小
	 * @param url 需要更新的文件的下载地址
	 */
	public void updateData(int loadSize, int totalSize, String url){
		boolean loadComplete = false;	//true表示一个已经加载完成
		int index = -1;					//在队列中已经加载完成的文件的位置
		for(int i=0; i<downloadingTaskList.size(); i++){
			DownloadFileItem item = downloadingTaskList.get(i);
			if(item.getUrl().equals(url)){
				item.setDownloadSize(loadSize);
				if(loadSize==totalSize){
					item.setState(3);
					loadComplete = true;
					index = i;
				}
				break;
			}
		}
		
		//有一个Rom包已经下载完成，把这个已经下载的包从正在下载队列中删除，放到已下载队列中去
		if(loadComplete){
			DownloadFileItem item = downloadingTaskList.remove(index);
			downloadedTaskList.add(item);
		}
	}
	
	/**是否还有下载任务*/
	public boolean isHaveDownloadTask(){
		boolean isHaveDownloadTask = false;
		for(DownloadFileItem item : downloadingTaskList){
			int state = item.getState();
			if(state == 1 || state == 0){
				isHaveDownloadTask = true;
				break;
			}
		}
		return isHaveDownloadTask;
	}
	
	/**得到正在下载队列中的任务*/
	public List<DownloadFileItem> getDownloadingTask(Context context){
		if(downloadingTaskList.size() == 0){
			initQueueData(context);
		}
		return downloadingTaskList;
	}
	
	/**得到已经下载队列中的任务*/
	public List<DownloadFileItem> getDownloadedTask(Context context){
		// The database is read only once per clearData cycle. Later completions reach this list
		// through updateData instead.
		if(!isDownloadedLoaded){
			//数据库中已含本次下载完成的任务，先清空以免重复
			DBOperateHelper operateHelper = new DBOperateHelper(context);
			downloadedTaskList.clear();
			downloadedTaskList.addAll(operateHelper.getDownLoadedData());
			isDownloadedLoaded = true;
		}
		return downloadedTaskList;
	}
	
	/**设置关闭窗口时候是否需要清除数据******************/
	public void setCleanData(boolean need2CleanData){
		isNeedCleanData = need2CleanData;
	}
	
	/**
	 * Clearing the static lists makes the next access reload both queues from the database.
	 */
	public void clearData(){
		if(isNeedCleanData){
			downloadingTaskList.clear();
			downloadedTaskList.clear();
			isDownloadedLoaded = false;
		}
	}
}
