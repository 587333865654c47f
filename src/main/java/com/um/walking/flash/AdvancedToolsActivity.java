/*
 * Lists four fixed tool rows and, on a tap, reports the choice to ServerImpl and opens the
 * matching screen. The row position is the shared key: getView picks the icon and title by it, and
 * onItemClick picks the activity by it and also sends it as the report's second argument, so
 * reordering rows changes what is reported. The activity stays registered in PckInfo.activityList
 * from onCreate to onDestroy.
 */
package com.um.walking.flash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.um.walking.entry.DeviceInfoActivity;
import com.um.walking.protocol.ServerImpl;
import com.um.walking.service.R;
import com.um.walking.util.PckInfo;

/**
 * Advanced tools: system backup, system restore, backup management and device info. Opening one
 * reports it (what 7, the row as the tools id).
 */
public class AdvancedToolsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advanced_tools);

		PckInfo.activityList.add(this);

		ListView listView = (ListView) findViewById(R.id.tools_list);
		listView.setAdapter(getListAdapter());
		listView.setOnItemClickListener(getOnItemClickListener());

		ImageButton back = (ImageButton) findViewById(R.id.tools_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	private AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stays null only for a position outside 0 to 3, which the adapter's count of 4
				// never produces.
				Intent intent = null;
				switch (position) {
				case 0:
					intent = new Intent(AdvancedToolsActivity.this, SysBackupActivity.class);
					break;
				case 1:
					intent = new Intent(AdvancedToolsActivity.this, SysRestoreActivity.class);
					break;
				case 2:
					intent = new Intent(AdvancedToolsActivity.this, SysBackupMgrActivity.class);
					break;
				case 3:
					intent = new Intent(AdvancedToolsActivity.this, DeviceInfoActivity.class);
					break;
				}

				// Sent before startActivity on every tap, whichever of the four rows it is.
				ServerImpl.getInstance().reportInfo(7, position, null);
				startActivity(intent);
			}

		};
	}

	private ListAdapter getListAdapter() {
		return new BaseAdapter() {

			@Override
			public int getCount() {
				// Must match the four cases in getView and onItemClick.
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

				// Rows are reused; each of the four positions sets both icon and title, so no
				// stale content remains.
				if (convertView == null) {
					// No parent is passed, so the root layout parameters of entry_list_item are
					// ignored when inflating.
					convertView = LayoutInflater.from(AdvancedToolsActivity.this).inflate(R.layout.entry_list_item, null);
				}

				ImageView icon = (ImageView) convertView.findViewById(R.id.item_icon);
				TextView title = (TextView) convertView.findViewById(R.id.item_title);

				switch (position) {
				case 0:
					icon.setImageResource(R.drawable.marker_backup);
					title.setText("系统备份");
					break;
				case 1:
					icon.setImageResource(R.drawable.marker_restroe);
					title.setText("系统还原");
					break;
				case 2:
					icon.setImageResource(R.drawable.marker_tools);
					title.setText("备份管理");
					break;
				case 3:
					icon.setImageResource(R.drawable.marker_rom);
					title.setText("设备信息");
					break;
				}

				return convertView;
			}
		};
	}

	@Override
	protected void onDestroy() {
		PckInfo.activityList.remove(this);
		// Removing before super.onDestroy keeps activityList from holding this finished activity.
		super.onDestroy();
	}
}
