/*
 * Swipeable guide pages in a ScrollLayout, with one dot per page; the current page's dot is
 * disabled to mark it. A swipe (OnViewChange) and a dot tap both go through setCurDot, and a tap
 * also scrolls the layout. The skip and enter buttons close the guide. They open EntryActivity
 * first unless the intent carries is_from_setting set to true.
 */
package com.um.walking.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.um.walking.service.R;
import com.um.walking.ui.custom.ScrollLayout;
import com.um.walking.util.PckInfo;

public class GuideActivity extends Activity implements ScrollLayout.OnViewChangeListener, View.OnClickListener {
	
	private ScrollLayout scrollLayout;
	private ImageView[] dotViews;
	private int viewCount;
	private int curDotIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_layout);

		PckInfo.activityList.add(this);

		initView();
	}

	private void initView() {
		scrollLayout = (ScrollLayout) findViewById(R.id.scroll_layout);
		scrollLayout.setOnViewChangeListener(this);
		// The number of dots is taken from the number of pages. dot_layout needs at least that
		// many children.
		viewCount = scrollLayout.getChildCount();
		
		ImageView skip = (ImageView) findViewById(R.id.skip_1);
		skip.setOnClickListener(this);
		ImageView skip1 = (ImageView) findViewById(R.id.skip_2);
		skip1.setOnClickListener(this);
		ImageView enter = (ImageView) findViewById(R.id.enter);
		enter.setOnClickListener(this);
		
		dotViews = new ImageView[viewCount];
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.dot_layout);
		for (int i =0; i < viewCount; i++) {
			dotViews[i] = (ImageView) linearLayout.getChildAt(i);
			dotViews[i].setEnabled(true);
			dotViews[i].setOnClickListener(this);
			// The tag stores the page index, which onClick reads back when a dot is tapped.
			dotViews[i].setTag(i);
		}
		
		curDotIndex = 0;
		dotViews[curDotIndex].setEnabled(false);
	}
	
	/**
	 * Re-enables the old dot and disables the new one. Calling it with the current index changes
	 * nothing.
	 */
	public void setCurDot(int index) {
		if (curDotIndex != index) {
			dotViews[curDotIndex].setEnabled(true);
			dotViews[index].setEnabled(false);
			curDotIndex = index;
		}
	}

	@Override
	public void OnViewChange(int index) {
		setCurDot(index);
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
				
		if (id == R.id.skip_1 || id == R.id.skip_2 || id == R.id.enter) {
			boolean fromSetting = getIntent().getBooleanExtra("is_from_setting", false);
			if (!fromSetting) {
				Intent intent = new Intent(this, EntryActivity.class);
				startActivity(intent);
			}
			finish();
		} else {
			// Any clicked view that is not a skip or enter button is a dot, so its tag is an
			// Integer.
			int index = (Integer) v.getTag();
			setCurDot(index);
			scrollLayout.snapToScreen(index);
		}
	}

	@Override
	protected void onDestroy() {
		PckInfo.activityList.remove(this);
		super.onDestroy();
	}
}
