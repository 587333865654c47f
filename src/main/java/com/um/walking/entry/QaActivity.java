/*
 * Shows the help page bundled in the app's assets in a WebView with JavaScript enabled. The back
 * button finishes the screen, and the activity registers in PckInfo.activityList so a quit can
 * close it.
 */
package com.um.walking.entry;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.um.walking.service.R;
import com.um.walking.util.PckInfo;

public class QaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qa);
		
		PckInfo.activityList.add(this);
		
		WebView webView = (WebView)findViewById(R.id.qa_web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("file:///android_asset/user/qa.htm");
		
		ImageButton back = (ImageButton) findViewById(R.id.qa_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}

	@Override
	protected void onDestroy() {
		PckInfo.activityList.remove(this);
		super.onDestroy();
	}
}
