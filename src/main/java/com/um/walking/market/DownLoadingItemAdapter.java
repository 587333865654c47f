/*
 * Binds each in-progress DownloadFileItem to a row with its name, an "OS version, downloaded/total
 * MB" line, a progress bar, a percentage and a manage button whose label and text colour follow
 * the item's state. Rows are recycled through a ViewHolder kept in the view tag. The button's tag
 * holds the row's current position, so the shared click listener can report it to the
 * OnManageListener.
 */
package com.um.walking.market;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.um.walking.service.R;

import java.util.List;

/**
 * 下载管理适配
 */

public class DownLoadingItemAdapter extends BaseAdapter {

	/**
	 * Shared with the owner by reference; a null list gives zero rows, and changes show only after
	 * notifyDataSetChanged.
	 */
	private List<DownloadFileItem> fileList;
	private LayoutInflater  inflater ;
	private OnManageListener onManageListener;
	
	class ViewHolder{
		TextView  romName;
		TextView  romInfo;
		Button    mgrBtn;
		ProgressBar progressbar;
		TextView  percent;
	}
	
	public DownLoadingItemAdapter(Context context,List<DownloadFileItem> fileList){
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
			view = inflater.inflate(R.layout.downloading_item, null);
			holder = new ViewHolder();
			holder.romName    = (TextView)view.findViewById(R.id.rom_name);
			holder.romInfo    = (TextView)view.findViewById(R.id.rom_info);
			holder.mgrBtn     = (Button)view.findViewById(R.id.mgr_btn);
			holder.mgrBtn.setOnClickListener(onClickListener);
			holder.progressbar = (ProgressBar)view.findViewById(R.id.progressBar);
			holder.percent    = (TextView)view.findViewById(R.id.percent);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}
		// Refreshed on each bind because a recycled row can be reused at another position.
		holder.mgrBtn.setTag(position);
		DownloadFileItem fileItem = fileList.get(position);
		holder.romName.setText(fileItem.getName());
		holder.romInfo.setText(new StringBuilder(String.valueOf(fileItem.getOsVersion())).append(", ")
				.append(fileItem.getDownloadSizeOfMb()).append("/").append(fileItem.getSizeOfMb()).append("MB").toString());
		
		// Only state 0 gets the continuance label; every other value, including ones never set
		// elsewhere, gets the pause label.
		int state = fileItem.getState();
		if(state == 0){
			holder.mgrBtn.setTextColor(0xFF71A900);
			holder.mgrBtn.setText(R.string.continuance);
		}else{
			holder.mgrBtn.setTextColor(0xFF333333);
			holder.mgrBtn.setText(R.string.pause);
		}
		// The bar uses the raw getSize and getDownloadSize values, not the MB figures shown in the
		// text line.
		holder.progressbar.setMax(fileItem.getSize());
		holder.progressbar.setProgress(fileItem.getDownloadSize());
		// Both sizes are widened to long before the multiply by 100, so a large downloaded size
		// cannot overflow int. For example, 512 of 2048 gives 51200 / 2048 = 25, and the division
		// truncates, so 99.9% shows as 99.
		long downloaded = fileItem.getDownloadSize(),total = fileItem.getSize();
		// an unknown (zero) total size shows as 0%
		long downPercent  = total > 0 ? (downloaded * 100) / total : 0;
		holder.percent.setText(new StringBuilder(String.valueOf(downPercent)).append("%").toString());
		return view;
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clicks made before setOnManageListener is called are ignored.
			int position = (Integer)v.getTag();
			if(onManageListener != null){
				onManageListener.onManage(position);
			}
		}
	};
	
	public void setOnManageListener(OnManageListener onManageListener) {
		this.onManageListener = onManageListener;
	}
	
	public interface OnManageListener{
		void onManage(int position);
	}
}
