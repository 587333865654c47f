/*
 * Lists the subdirectories of the system backup folder as a checkable list, newest first, and
 * deletes the checked ones on request. initDataList fills data and the matching checkData flags,
 * which the adapter reads to draw each row and the item click handler updates; the delete handler
 * set up by initDelete walks both together and drops each row whose directory was deleted. The
 * activity adds itself to PckInfo.activityList when created and removes itself when destroyed.
 */
package com.um.walking.flash;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.um.walking.service.R;
import com.um.walking.util.Constants;
import com.um.walking.util.FileUtil;
import com.um.walking.util.PckInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SysBackupMgrActivity extends Activity {
	/**
	 * Parallel to checkData: checkData[i] holds the checked state of data.get(i).
	 */
	private ArrayList<File> data = new ArrayList<File>();
	/**
	 * Stays null when no directories are found, and keeps its first length after deletions, so it
	 * can be longer than data, with false slots at the end.
	 */
	private boolean[] checkData;
	private Button del;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_sys);
		PckInfo.activityList.add(this);
		TextView path = (TextView)findViewById(R.id.sys_backup_path);
		path.setText("文件路径:" + Constants.DIR_SYSTEM_BACKUP);
		initDataList();
		initDelete();
		ImageButton back = (ImageButton)findViewById(R.id.sysbackup_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
				
			}
		});
	}
	
	private void initDelete() {
		del = (Button) findViewById(R.id.sys_backup_delete);
		del.setEnabled(false);
		del.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				int len = data.size();
				// Walks from the end so removing row i never shifts an index still to be visited;
				// with rows 0 and 2 checked out of 3, row 2 goes first, then row 0, each at its
				// original index.
				for(int i = len - 1; i >= 0; i--) {
					if(checkData[i]) {
						File f = data.get(i);
						if(FileUtil.delDir(f)) {
							data.remove(i);
							// The later flags move up with their rows, and the freed last slot is cleared.
							System.arraycopy(checkData, i + 1, checkData, i, checkData.length - i - 1);
							checkData[checkData.length - 1] = false;
							ListView listView = (ListView)findViewById(R.id.sys_backup_list);
							((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
						}
						else {
							Toast.makeText(SysBackupMgrActivity.this, f.getName() + "刪除失敗", Toast.LENGTH_SHORT).show();
						}
					}
				}
				// A size below len means at least one deletion succeeded, so a failure toast and
				// the success toast can both appear.
				int cur = data.size();
				if(cur < len){
					Toast.makeText(SysBackupMgrActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
				}
				if(cur == 0) {
					findViewById(R.id.sys_backup_delete).setVisibility(View.GONE);
					findViewById(R.id.sys_backup_list_empty).setVisibility(View.VISIBLE);
				}
				// The count label is cleared and the button stays disabled until the next item
				// click sets it again.
				del.setText("删   除");
				del.setEnabled(false);
			}
		});
	}

	private void initDataList() {
		File baseDir = new File(Constants.DIR_SYSTEM_BACKUP);
		if(baseDir.exists()) {
			File[] files = baseDir.listFiles();
			// null when the path is a plain file or can't be read
			if(files == null) files = new File[0];
			for(File f:files) {
				if(f.isDirectory()) data.add(f);
			}
		}
		if(data.size() > 0) {
			// newest backup first
			Collections.sort(data, new Comparator<File>() {

				@Override
				public int compare(File lhs, File rhs) {
					// Newer directories sort first: with lm 100 and rm 200 the result is 1,
					// placing lhs after rhs; comparing instead of subtracting keeps the long
					// difference from being cut to an int.
					long lm = lhs.lastModified();
					long rm = rhs.lastModified();
					return rm > lm ? 1 : (rm < lm ? -1 : 0);
				}
			});
			// Only built when there are rows; with none, getCount is 0, so getView never reads the
			// null array.
			checkData = new boolean[data.size()];
		}
		else {
			findViewById(R.id.sys_backup_delete).setVisibility(View.GONE);
			findViewById(R.id.sys_backup_list_empty).setVisibility(View.VISIBLE);
		}
		ListView listView = (ListView)findViewById(R.id.sys_backup_list);
		listView.setAdapter(new BaseAdapter() {

			public int getCount() {
				return data.size();
			}

			public Object getItem(int position) {
				// Returns the position itself rather than the File at that position.
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// A new row view gets a new holder, while a recycled one reuses the holder stored
				// in its tag.
				if(convertView == null) {
					convertView = LayoutInflater.from(SysBackupMgrActivity.this).inflate(
									R.layout.sysbackup_list_item, null);
					holder = new ViewHolder();
				}
				else {
					holder = (ViewHolder)convertView.getTag();
				}
				holder.nameView = (TextView)convertView.findViewById(R.id.sys_backup_item_name);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.sys_backup_item_check);
				convertView.setTag(holder);
				File f = data.get(position);
				holder.nameView.setText(f.getName());
				holder.checkBox.setChecked(checkData[position]);
				return convertView;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The tag is the holder that getView stored on this row.
				ViewHolder holder = (ViewHolder)view.getTag();
				holder.checkBox.toggle();
				checkData[position] = holder.checkBox.isChecked();
				int checkedCount = 0;
				for(boolean b:checkData) {
					if(b) checkedCount++;
				}
				// Enables the button with the count on the first checked flag and stops; each
				// unchecked flag before it disables the button, so it ends disabled only when none
				// are checked, e.g. flags {false, true} disable, then enable with "(1)".
				for(boolean b:checkData) {
					if(b) {
						del.setEnabled(true);
						del.setText("删   除  (" + checkedCount + ")");
						break;
					}
					del.setEnabled(false);
					del.setText("删   除");
				}
			}
		});
	}
	
	private class ViewHolder {
		TextView nameView;
		CheckBox checkBox;
	}

	@Override
	protected void onDestroy() {
		// Taken out of the shared activity list before the base class finishes destroying it.
		PckInfo.activityList.remove(this);
		super.onDestroy();
	}
}
