/*
 * Sends user feedback text: submitting rejects empty input, disables the submit control and starts
 * a FeedbackTask. The listener closes the screen after the success message is dismissed, and
 * re-enables submitting after any error so the user can retry.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talvitia.mmx.R;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.tasks.FeedbackTask;
import com.talvitia.ycy.tasks.TaskListener;

public class FeedbackActivity extends Activity {

	private View submitLayout;
	private EditText contentEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		View backView = findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				finish();
			}
		});	
		
		contentEdit = (EditText)findViewById(R.id.contentEdit);
		
		submitLayout = findViewById(R.id.submitLayout);
		submitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String content = FeedbackActivity.this.contentEdit.getText().toString();
				// Empty or null text stops here with a prompt, and no task is started.
				if (StringUtil.isEmptyOrNull(content))
				{
					MessageBox.show(FeedbackActivity.this, "请输入内容。");
					return;
				}
				// Disabled before the task starts so repeated taps cannot send duplicate feedback;
				// only the failure branches re-enable it.
				submitLayout.setEnabled(false);
				
				FeedbackTask task = new FeedbackTask();
    			task.setTaskListener(feedbackListener);
    			task.execute(content);
			}
		});	
		
	}

	private TaskListener feedbackListener = new TaskListener(){

		@Override
		public void onComplete(DataResult result) {
			
			if (result.state == 0) {
				if (result.getErrCode() == 0) {
					// The screen finishes only when the success message is dismissed, not as soon
					// as the result arrives.
					MessageBox.show(FeedbackActivity.this, "提交成功。", new View.OnClickListener(){
						@Override
						public void onClick(View arg0) {
							FeedbackActivity.this.finish();	
						}
					});
				} else {
					MessageBox.show(FeedbackActivity.this, result.getErrMsg());
					submitLayout.setEnabled(true);
				}
			} else {
				MessageBox.show(FeedbackActivity.this, "访问异常，请重试");
				submitLayout.setEnabled(true);
			}
		}
		
	};	
}
