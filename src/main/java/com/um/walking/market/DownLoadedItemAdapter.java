/*
 * Binds each downloaded DownloadFileItem to a row showing its name, an "OS version, size MB" line
 * and a flash button. Rows are recycled through a ViewHolder kept in the view tag. Each button
 * carries its row position in its own tag, so one shared click listener can pass that position to
 * the OnFlashListener, if one is set.
 */
package com.um.walking.market;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.um.walking.service.R;

import java.util.List;

/**
 * 已下载适配
 */

public class DownLoadedItemAdapter extends BaseAdapter {

	/**
	 * Stored by reference, not copied, so the owner edits this list and then calls
	 * notifyDataSetChanged; a null list shows as zero rows.
	 */
	private List<DownloadFileItem> fileList;
	private LayoutInflater  inflater ;
	private OnFlashListener onFlashListener;

	class ViewHolder{
		TextView  romName;
		TextView  romInfo;
		Button    flashBtn;
	}
	
	
	public DownLoadedItemAdapter(Context context,List<DownloadFileItem> fileList){
		this.inflater = LayoutInflater.from(context);
		this.fileList = fileList;
	}
	
	@Override
	public int getCount() {
		return fileList == null ? 0 : fileList.size();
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
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if(view == null){
			view = inflater.inflate(R.layout.downloaded_item, null);
			holder = new ViewHolder();
			holder.romName  = (TextView)view.findViewById(R.id.rom_name);
			holder.romInfo  = (TextView)view.findViewById(R.id.rom_info);
			holder.flashBtn = (Button)view.findViewById(R.id.go_flash);
			holder.flashBtn.setOnClickListener(onClickListener);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}
		// Set on every bind, not only on inflate, because a recycled row may now show a different
		// position.
		holder.flashBtn.setTag(position);
		DownloadFileItem fileItem = fileList.get(position);
		holder.romName.setText(fileItem.getName());
		// For example, version "4.2" and size 350 read as "4.2, 350MB".
		holder.romInfo.setText(new StringBuilder(String.valueOf(fileItem.getOsVersion())).append(", ")
				.append(fileItem.getSizeOfMb()).append("MB").toString());
		
		return view;
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The listener is read at click time, so it may be set after the adapter is attached;
			// clicks made while no listener is set are dropped.
			int position = (Integer)v.getTag();
			if(onFlashListener != null){
				onFlashListener.onFlash(position);
			}
		}
	};
	
	public void setOnFlashListener(OnFlashListener onFlashListener) {
		this.onFlashListener = onFlashListener;
	}
	
	public interface OnFlashListener{
		void onFlash(int position);
	}
}
