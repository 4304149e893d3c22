/*
 * Shows one message, taken from the starting intent or from saved state, and lets the user delete
 * it. Deletion first asks for confirmation in a dialog, then runs DeleteMessagesTask with the
 * message id. On success it returns result code 1005 with the deleted message to the caller.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.domain.Message;
import com.talvitia.ycy.tasks.DeleteMessagesTask;
import com.talvitia.ycy.tasks.TaskListener;

public class MessageDetailActivity extends Activity {

	private Message message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);

		View backView = findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		TextView deleteText = (TextView) findViewById(R.id.deleteText);
		deleteText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogBox.show(MessageDetailActivity.this, "温馨提示",
						"消息删除后无法恢复", new String[] { "取消", "确定" },
						new DialogBox.OnClickListener() {

							@Override
							public void onClick(View v, int buttonIndex) {
								// Only the second button, at index 1, confirms the delete; the
								// first dismisses without action.
								if (buttonIndex == 1) {
									DeleteMessagesTask task = new DeleteMessagesTask();
									task.setTaskListener(deleteMessageListener);
									// The task takes ids as strings, so the numeric id is
									// converted by concatenation.
									task.execute("" + message.getId());
								}
							}

						});
			}

		});

		// The message must be present, from either saved state or the intent extras, because every
		// field below reads from it.
		if (savedInstanceState != null) {
			message = (Message) savedInstanceState.get("message");
		} else {
			message = (Message) getIntent().getExtras().get("message");
		}

		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(message.getTitle());

		TextView senderText = (TextView) findViewById(R.id.senderText);
		// A user id of 0 shows a fixed sender label. Any other id shows the sender's username
		// followed by a colon.
		senderText
				.setText(message.getUserId() == 0 ? "美漫秀客服："
						: message.getUsername() + "：");

		TextView dateText = (TextView) findViewById(R.id.dateText);
		dateText.setText(message.getAddTime());

		TextView contentText = (TextView) findViewById(R.id.contentText);
		contentText.setText(message.getContent());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("message", message);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The same message is read again here, after onCreate has already loaded it from the
		// bundle.
		message = (Message) savedInstanceState.get("message");
	}

	private TaskListener deleteMessageListener = new TaskListener() {

		@Override
		public void onComplete(DataResult result) {
			if (result.state == 0) {
				if (result.getErrCode() == 0) {
					Intent intn = new Intent();
					intn.putExtra("message", message);
					// Custom result code 1005 marks a deletion, and the deleted message is
					// attached so the caller can tell which item went away.
					setResult(1005, intn);
					finish();
				} else {
					MessageBox.show(MessageDetailActivity.this,
							result.getErrMsg());
				}
			} else {
				MessageBox.show(MessageDetailActivity.this, "访问异常，请重试");
			}
		}
	};
}
