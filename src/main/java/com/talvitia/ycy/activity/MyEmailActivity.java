/*
 * Edits the user's email address. The field is filled from the "email" extra or from saved state.
 * On save the text is validated and sent with UpdateUserInfoTask, and once the update succeeds the
 * activity finishes with RESULT_OK and the saved text.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.tasks.TaskListener;
import com.talvitia.ycy.tasks.UpdateUserInfoTask;

import java.util.HashMap;
import java.util.Map;

/**
 * 我的Email类
 * 
 */
public class MyEmailActivity extends Activity {
	private TextView saveText;
	private EditText emailEdit;
	/**
	 * Holds the starting email until save, and after that the text that was sent.
	 */
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_email);

		View cancelText = findViewById(R.id.cancelText);
		cancelText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		saveText = (TextView) findViewById(R.id.saveText);
		saveText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is read at save time, so what gets sent is the current edited text,
				// not the email passed in; it is kept to be returned once saved.
				email = emailEdit.getText().toString();
				// Empty text is rejected before the format check, each with its own message.
				if (StringUtil.isEmptyOrNull(email)) {
					MessageBox.show(MyEmailActivity.this, "请输入Email");
				} else {
					if (StringUtil.isEmail(email)) {
						// Disabled while the request runs so repeated taps send no second update;
						// the listener enables it again.
						saveText.setEnabled(false);
						
						UpdateUserInfoTask task = new UpdateUserInfoTask();
						task.setTaskListener(updateUserInfoListener);
						Map<String, String> params = new HashMap<String, String>();
						params.put("email", email);
						task.execute(params);
					} else {
						MessageBox.show(MyEmailActivity.this, "不是有效的Email");
					}
				}
			}
		});

		emailEdit = (EditText) findViewById(R.id.emailEdit);
		
		// After recreation the saved field text is used instead of the intent extra, keeping
		// unsaved edits.
		if (savedInstanceState != null) {
			email = savedInstanceState.getString("email");
		} else {
			email = getIntent().getExtras().getString("email");
		}
		emailEdit.setText(email);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the field's current text rather than the email field, so edits survive
		// recreation.
		savedInstanceState.putString("email", emailEdit.getText().toString());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		email = savedInstanceState.getString("email");
	}

	/**
	 * Email更新完成事件处理器
	 */
	private TaskListener updateUserInfoListener = new TaskListener() {
		@Override
		public void onComplete(DataResult dataResult) {
			if (dataResult.state == 0) {
				if (dataResult.getErrCode() == 0) {
					Intent data = new Intent();
					// Returns the text that was saved to the caller.
					data.putExtra("email", email);
					setResult(RESULT_OK, data);
					finish();
				} else {
					MessageBox.show(MyEmailActivity.this, dataResult.getErrMsg());
				}
			} else {
				MessageBox.show(MyEmailActivity.this, "访问异常，请重试");
			}
			
			// Enabled again on every outcome, including failures, so the user can retry.
			saveText.setEnabled(true);
		}
	};
}
