/*
 * The thread started by download() runs load, which picks resume or restart from the response
 * code, writes from the resume point and posts progress to the main looper. Volatile flags carry
 * state between threads: pause() stops the read loop, finish sets isComplete on the main thread,
 * and any IOException from load ends in markFailed on the download thread.
 */
package com.um.walking.market.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.um.walking.market.DownloadFileItem;
import com.um.walking.market.db.DBOperateHelper;
import com.um.walking.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 单线程断点续传下载器：在自己的线程中把url下载到savePath。
 * 已下载的位置就是文件本身的长度，续传时用HTTP Range从文件末尾接着下载。
 * 进度在主线程通知，下载队列只在下载管理界面读取它的主线程上改动。
 */
public class Downloader {
	
	private static final int BUFFER_SIZE = 1024;
	
	private String downloadUrl;
	private String savePath;
	private Context context;
	private OnProgressListener onProgressListener;
	/**
	 * Tied to the main looper, so every listener call runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
	private volatile boolean isPaused = false;
	private volatile boolean isComplete = false;
	private volatile boolean isFailed = false;
	
	public Downloader(String url, String savePath, Context context) {
		this.downloadUrl = url;
		this.savePath = savePath;
		this.context = context;
	}

	public void setOnProgressListener(OnProgressListener listener) {
		this.onProgressListener = listener;
	}

	/**在新线程中开始(或继续)下载*/
	public void download() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					load();
				} catch (IOException e) {
					e.printStackTrace();
					markFailed();
				}
			}
		}, "Walking_Downloader").start();
	}
	
	private void load() throws IOException {
		FileUtil.makeDir(savePath);
		File file = new File(savePath);
		int start = (int) file.length();						//已经下载的大小
		int length = start, size;
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// An empty or missing file sends no Range and asks for the whole body.
			if(start > 0){
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			}
			int code = conn.getResponseCode();
			// A 200 means the Range was ignored and the whole body follows, so writing restarts at
			// 0; any code other than 200 or 206 fails the task.
			if(code == HttpURLConnection.HTTP_OK){
				start = length = 0;								//服务器不支持续传，从头下载
			}else if(code != HttpURLConnection.HTTP_PARTIAL){
				throw new IOException("HTTP " + code + " " + downloadUrl);
			}
			// For 206 the content length covers only the rest: 500 bytes on disk plus 1500 sent
			// gives a size of 2000.
			size = start + conn.getContentLength();
			InputStream in = conn.getInputStream();
			RandomAccessFile out = new RandomAccessFile(file, "rw");
			try {
				// Cuts the file at the resume point; after a 200 this empties it.
				out.setLength(start);
				out.seek(start);
				byte[] buffer = new byte[BUFFER_SIZE];
				int n;
				// isPaused is checked before each read, so a pause stops within one more 1024-byte
				// buffer and leaves the partial file for a later resume.
				while(!isPaused && (n = in.read(buffer)) != -1){
					out.write(buffer, 0, n);
					length += n;
					// The last chunk is not reported here, because finish sends that report.
					if(length != size) report(length, size);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
		// A paused download that is short of size returns quietly; a stream that ends short with
		// no pause throws, and the task is marked failed.
		if(length == size){
			finish(length);
		}else if(!isPaused){
			throw new IOException("incomplete " + length + "/" + size + " " + downloadUrl);
		}
	}
	
	/**下载中的进度，暂停后不再通知*/
	private void report(final int length, final int size) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked when the post runs, so reports queued before a pause are dropped.
				if(!isPaused && onProgressListener != null){
					onProgressListener.onLoadProgress(downloadUrl, length, size);
				}
			}
		});
	}
	
	/**下载完成：最后一次通知length等于size，通知之后才算完成*/
	private void finish(final int size) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(onProgressListener != null){
					onProgressListener.onLoadProgress(downloadUrl, size, size);
				}
				isComplete = true;
			}
		});
	}
	
	/**下载失败：数据库和下载队列中的任务都标记为状态2，可在下载管理中重新下载*/
	private void markFailed() {
		new DBOperateHelper(context).updateData(downloadUrl, 2);
		// Every queued task with this URL is marked, not just the first one.
		for(DownloadFileItem item : DownloadQueueManager.getInstance().getDownloadingTask(context)){
			if(downloadUrl.equals(item.getUrl())){
				item.setState(2);
			}
		}
		isFailed = true;
	}

	/**暂停：之后不再通知进度，下载线程随即停止*/
	public void pause() {
		isPaused = true;
	}

	public boolean isDownloadComplete() {
		return isComplete;
	}
	
	public boolean isFailed() {
		return isFailed;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public interface OnProgressListener {
		void onLoadProgress(String url, int length, int size);
	}
}
