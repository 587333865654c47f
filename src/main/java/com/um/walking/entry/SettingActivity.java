/*
 * Shows a fixed list of four settings rows and opens the matching screen or action when one is
 * tapped. getListAdapter and getOnItemClickListener both switch on the row position, so a row's
 * icon and title and its action stay paired only while the two switches keep the same order. The
 * activity adds itself to PckInfo.activityList in onCreate and removes itself in onDestroy.
 */
package com.um.walking.entry;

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

import com.um.walking.service.R;
import com.um.walking.update.VerUpdater;
import com.um.walking.util.PckInfo;

/**
 * Settings: the guide, the Q&A page, feedback and an update check the user asks for.
 */
public class SettingActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		// Must be balanced by the remove in onDestroy, or the list keeps a finished activity.
		PckInfo.activityList.add(this);

		ListView listView = (ListView) findViewById(R.id.setting_list);
		listView.setAdapter(getListAdapter());
		listView.setOnItemClickListener(getOnItemClickListener());

		ImageButton back = (ImageButton) findViewById(R.id.setting_back);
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
				switch (position) {
				case 0:
					Intent intent = new Intent(SettingActivity.this, GuideActivity.class);
					intent.putExtra("is_from_setting", true);
					startActivity(intent);
					break;
				case 1:
					startActivity(new Intent(SettingActivity.this, QaActivity.class));
					break;
				case 2:
					new FeedbackDialog(SettingActivity.this).show();
					break;
				case 3:
					new VerUpdater(SettingActivity.this, false).execute();
					break;
				}
			}

		};
	}

	private ListAdapter getListAdapter() {
		return new BaseAdapter() {

			@Override
			public int getCount() {
				// Must equal the number of cases in both switches; a larger count would give rows
				// whose view is left as inflated or recycled and whose tap does nothing.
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

				// Views are recycled; every position 0 to 3 sets both the icon and the title, so a
				// reused row never shows the previous row's content.
				if (convertView == null) {
					// Inflated without a parent, so the root layout parameters of the item layout
					// are not applied from the list.
					convertView = LayoutInflater.from(SettingActivity.this).inflate(R.layout.entry_list_item, null);
				}

				ImageView icon = (ImageView) convertView.findViewById(R.id.item_icon);
				TextView title = (TextView) convertView.findViewById(R.id.item_title);

				switch (position) {
				case 0:
					icon.setImageResource(R.drawable.marker_rom);
					title.setText("新手引导");
					break;
				case 1:
					icon.setImageResource(R.drawable.marker_tools);
					title.setText("常见问题");
					break;
				case 2:
					icon.setImageResource(R.drawable.marker_backup);
					title.setText("意见反馈");
					break;
				case 3:
					icon.setImageResource(R.drawable.icon);
					title.setText("检查更新");
					break;
				}

				return convertView;
			}
		};
	}

	@Override
	protected void onDestroy() {
		PckInfo.activityList.remove(this);
		super.onDestroy();
	}
}
