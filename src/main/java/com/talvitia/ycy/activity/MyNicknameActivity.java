/*
 * Edits the user's nickname: the field is filled from saved state or from the "nickname" extra,
 * the save button sends the entry through UpdateUserInfoTask, and on success the value is stored
 * in UserContext and returned as RESULT_OK data before the screen finishes. The nickname field
 * carries the submitted value from the click handler to the listener, so the listener stores
 * exactly what was sent.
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
import com.talvitia.ycy.UserContext;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.tasks.TaskListener;
import com.talvitia.ycy.tasks.UpdateUserInfoTask;

import java.util.HashMap;
import java.util.Map;

public class MyNicknameActivity extends Activity {
	private EditText nicknameEdit;
	private TextView saveText;
	private String nickname;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_nickname);
		
		View cancelText = findViewById(R.id.cancelText);
		cancelText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		saveText = (TextView) findViewById(R.id.saveText);
		saveText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an empty entry is rejected here; other input goes to the server as typed,
				// and is kept to be stored and returned once saved.
				nickname = nicknameEdit.getText().toString();
				if (StringUtil.isEmptyOrNull(nickname)) {
					MessageBox.show(MyNicknameActivity.this, "请输入昵称");
				} else {
					// Disabled for the whole request so that a second tap cannot send again; the
					// listener enables it again on every outcome.
					saveText.setEnabled(false);
					UpdateUserInfoTask task = new UpdateUserInfoTask();
					task.setTaskListener(updateUserInfoListener);
					Map<String, String> params = new HashMap<String, String>();
					params.put("nickname", nickname);
					task.execute(params);
				}
			}
		});
		
		nicknameEdit = (EditText) findViewById(R.id.nicknameEdit);
		// Saved state wins so that typed text survives recreation; a fresh start needs the
		// launching Intent to carry an extras Bundle.
		if (savedInstanceState != null) {
			nickname = savedInstanceState.getString("nickname");
		} else {
			nickname = getIntent().getExtras().getString("nickname");
		}
		nicknameEdit.setText(nickname);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the field's current text, not the nickname field, so unsaved edits are kept across
		// recreation.
		outState.putString("nickname", nicknameEdit.getText().toString());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate and sets the field again from the same key; the EditText itself is
		// left to its own restored state.
		nickname = savedInstanceState.getString("nickname");
	}
	
	private TaskListener updateUserInfoListener = new TaskListener() {
		
		@Override
		public void onComplete(DataResult result) {
			if (result.state == 0) {
				if (result.getErrCode() == 0) {
					// Only a zero state and a zero error code store the nickname and return it to
					// the caller; any other result shows a message and keeps the screen open.
					UserContext.getInstance().setNickname(nickname);
					Intent data = new Intent();
					data.putExtra("nickname", nickname);
					setResult(RESULT_OK, data);
					finish();
				} else {
					MessageBox.show(MyNicknameActivity.this, result.getErrMsg());
				}
			} else {
				MessageBox.show(MyNicknameActivity.this, "访问异常，请重试");
			}
			// Runs after every outcome, so the user can retry after an error.
			saveText.setEnabled(true);
		}
	};

}
