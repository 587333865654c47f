/*
 * Builds a dialog from custom_dialog_layout with a message, an optional progress bar and a row of
 * equal-width buttons, taken from fields set by setMessage, setProgressBar and setButtons. The
 * setters only store values, and onCreate applies them once through initDialog and initViews.
 * Changes made after the dialog is first shown therefore appear only after resetViews. Every
 * button sends its clicks to this dialog, which maps the clicked label back to its index and
 * passes it to the CustomOnClickListener.
 */
package com.um.walking.ui.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.um.walking.service.R;

/**
 * 自定义样式的AlertDialog
 * 
 */
public class CustomAlertDialog extends Dialog implements OnClickListener {

	private String[] buttons;
	private CustomOnClickListener listener;
	private String message;
	private boolean hasProgressBar;
	private int resourceId = R.layout.custom_dialog_layout;

	public CustomAlertDialog(Context context) {
		super(context, R.style.custom_dialog);
		LayoutParams params = getWindow().getAttributes();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		params.width = LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(resourceId);
		initDialog();
	}

	/**
	 * 初始化自定义的dialog
	 */
	private void initDialog() {
		// 计算最适宜的显示宽度
		int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		// The panel is 85% of the screen width, truncated; e.g. a 720-pixel-wide screen gives 612.
		int panelWidth = (int) (screenWidth * 0.85);
		View ll = findViewById(R.id.custom_dialog_ll);
		ViewGroup.LayoutParams params = ll.getLayoutParams();
		params.width = panelWidth;
		ll.setLayoutParams(params);
		initViews();
	}

	/**
	 * 初始化dialog的各个元素
	 */
	private void initViews() {
		TextView tv = (TextView) findViewById(R.id.dialog_content);
		LinearLayout ll = (LinearLayout) findViewById(R.id.dialog_button_ll);
		View progressbar = findViewById(R.id.dialog_progressbar);
		if (hasProgressBar) {
			progressbar.setVisibility(View.VISIBLE);
		} else {
			progressbar.setVisibility(View.GONE);
		}

		// 添加message
		if (!TextUtils.isEmpty(message)) {
			tv.setText(message);
		} else {
			// A null or empty message clears any text shown before.
			tv.setText("");
		}

		if (null != buttons) {// 设置buttons
			// A null array and an empty array both hide the button row.
			if (0 != buttons.length) {// 如果要显示按钮

				// 设定按钮的layout参数
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				// Fill width with weight 1 splits the row evenly; e.g. three labels each get a
				// third of it, less their 5-pixel side margins.
				params.weight = 1;
				params.leftMargin = 5;
				params.rightMargin = 5;
				// resetViews replaces the buttons shown before
				ll.removeAllViews();
				// The same params object is set on every button, so all buttons share one size
				// rule.
				for (String b : buttons) {
					Button button = new Button(getContext());
					button.setText(b);
					button.setOnClickListener(this);
					button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

					// 设置背景
					button.setBackgroundResource(R.drawable.dialog_selector);

					// 设置文字颜色为白色
					button.setTextColor(Color.WHITE);
					button.setLayoutParams(params);
					ll.addView(button);
				}
				ll.setVisibility(View.VISIBLE);
			} else {
				ll.setVisibility(View.GONE);
			}
		} else {// 不显示按钮
			ll.setVisibility(View.GONE);
		}
	}

	/**
	 * 重新设定各元素的显示，包括按钮、文字等
	 */
	public void resetViews() {
		// Re-reading the fields here applies later setter calls to the already-created views.
		initViews();
	}

	/**
	 * 设置显示的message
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * 设置弹出框的按钮
	 * 
	 * @param entrys
	 * @param listener
	 */
	public void setButtons(String[] entrys, CustomOnClickListener listener) {
		this.buttons = entrys;
		this.listener = listener;
	}

	/**
	 * 设定是否有progressbar
	 * 
	 * @param hasProgressBar
	 */
	public void setProgressBar(boolean hasProgressBar) {
		this.hasProgressBar = hasProgressBar;
	}

	@Override
	public void onClick(View v) {
		Button btn = (Button) v;
		int position = -1;
		// The index is found by label text, so when labels are duplicated every such button
		// reports the first matching index.
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].equals(btn.getText().toString())) {
				position = i;
				break;
			}
		}

		// No callback fires when no label matches or when no listener was given.
		if (position >= 0 && null != listener) {
			listener.onClick(this, position);
		}
	}

	/**
	 * Receives the dialog and the zero-based index of the clicked label in the array passed to
	 * setButtons.
	 */
	public interface CustomOnClickListener {
		public void onClick(Dialog dialog, int which);
	}
}
