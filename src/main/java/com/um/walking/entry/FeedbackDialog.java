/*
 * Dialog that collects feedback text and sends it with FeedBackTask. A progress dialog is shown
 * while the task runs. onCompleted closes the progress dialog, then either keeps this dialog open
 * with an error toast or dismisses it with a thank-you toast.
 */
package com.um.walking.entry;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.um.walking.service.R;
import com.um.walking.update.FeedBackTask;

public class FeedbackDialog extends Dialog implements FeedBackTask.IFeedbackListener {

	private EditText inputCom;
	private Button submit;
	/**
	 * Kept so that toasts and the progress dialog can be created from the caller's context.
	 */
	private Context context;
	private ProgressDialog progressDialog;
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			submitFeedback();
		}
	};

	public FeedbackDialog(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public FeedbackDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		initView();
	}

	private void initView() {
		setContentView(R.layout.layout_feedback3);
		inputCom = (EditText) findViewById(R.id.input);
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(onClickListener);
	}

	public void showProgressBar() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("反馈意见提交中,请稍候...");
		progressDialog.show();
	}

	public void dismissProgressBar() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void submitFeedback() {
		String content = inputCom.getText().toString();

		// Empty input stops here and no task starts. Whitespace-only text is not treated as empty.
		if (content == null || "".equals(content)) {
			Toast.makeText(context, "请填入反馈内容.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		showProgressBar();
		FeedBackTask feedbackTask = new FeedBackTask(context, content, null);
		// The listener is set before execute, so the task's completion reaches onCompleted.
		feedbackTask.setFeedbackListener(this);
		feedbackTask.execute();
	}

	@Override
	public void onCompleted(boolean isSucceed) {
		dismissProgressBar();
		// On failure the dialog stays open, so the same text can be submitted again.
		if (!isSucceed) {
			Toast.makeText(context, "反馈失败，可能网络异常，请稍候重试。", Toast.LENGTH_SHORT).show();
		} else {
			dismiss();
			Toast.makeText(context, "谢谢你的支持，你的反馈信息我们将及时为你跟进。", Toast.LENGTH_SHORT).show();
		}
	}
}
