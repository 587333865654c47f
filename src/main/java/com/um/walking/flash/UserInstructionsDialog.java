/*
 * Shows a dialog that loads a bundled HTML asset into a WebView, sized to 85% of the display width
 * and 65% of its height. Its single button dismisses it and, if the checkbox is ticked, stores
 * "not_show_anymore_protocol" as true in the "user_config_sp" preferences.
 */
package com.um.walking.flash;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.um.walking.service.R;

public class UserInstructionsDialog extends Dialog implements android.view.View.OnClickListener {
	private int resourceId = R.layout.user_instructions_layout;
	private String filePath = "file:///android_asset/user/protocol.htm";
	CheckBox checkBox;
	public UserInstructionsDialog(Context context) {
		super(context, R.style.custom_dialog);

		// The window is widened in the constructor, before onCreate, so the sized inner layout
		// below is not clipped by a narrower window.
		final WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(lp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(resourceId);
		initDialog();
	}

	private void initDialog() {
		// set dialog size
		int width = (int) (this.getContext().getResources().getDisplayMetrics().widthPixels * 0.85);
		int height = (int) (this.getContext().getResources().getDisplayMetrics().heightPixels * 0.65);
		View viewLL = this.findViewById(R.id.custom_dialog_ll);
		ViewGroup.LayoutParams layParm = viewLL.getLayoutParams();
		layParm.width = width;
		layParm.height = height;
		viewLL.setLayoutParams(layParm);

		// import view object
		initViews();
	}

	private void initViews() {
		WebView webview = (WebView) findViewById(R.id.user_instructions_webview);
		webview.loadUrl(filePath);

		checkBox = (CheckBox)findViewById(R.id.user_instructions_cb);

		findViewById(R.id.user_instructions_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		// An unticked box writes nothing, so an earlier true stays stored; commit writes
		// synchronously.
		if (checkBox.isChecked()) {
			SharedPreferences preference = getContext().getSharedPreferences("user_config_sp",
	                Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("not_show_anymore_protocol", true);
			editor.commit();
		}
	}

}
