/*
 * Runs the password reset screen, in two steps that share the mobile number field. Tapping the
 * code control checks the number and asks GetVerificationCodeTask to send a code. On success it
 * starts a 60-second countdown, during which that control stays disabled. Tapping the reset
 * control checks every field and sends the mobile number, the code and the MD5 hash of the new
 * password to ResetPasswdTask. Both task listeners re-enable their control after any failure, and
 * a successful reset returns RESULT_OK to the caller.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.utils.MD5Util;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.tasks.GetVerificationCodeTask;
import com.talvitia.ycy.tasks.ResetPasswdTask;
import com.talvitia.ycy.tasks.TaskListener;

/**
 * 忘记密码
 */
public class ForgetPasswdActivity extends Activity {
	private EditText mobileEdit;
	private EditText codeEdit;
	private EditText passwdEdit;
	private EditText passwd2Edit;
	private TextView codeText;
	private View resetLayout;

	/**
	 * Seconds left before another code may be requested. It is set to 60 on a successful send,
	 * lowered by one each second by Countdown, and read by changeCodeBtnText to pick the label.
	 */
	private int countdown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_passwd);

		View backView = this.findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mobileEdit = (EditText) findViewById(R.id.mobileEdit);
		codeEdit = (EditText) findViewById(R.id.codeEdit);
		passwdEdit = (EditText) findViewById(R.id.passwdEdit);
		passwd2Edit = (EditText) findViewById(R.id.passwd2Edit);

		codeText = (TextView) findViewById(R.id.codeText);
		codeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String mobile = mobileEdit.getText().toString();

				// The empty check runs before the format check, so a blank field shows the "enter
				// number" message rather than the "invalid number" one.
				if (StringUtil.isEmptyOrNull(mobile)) {
					MessageBox.show(ForgetPasswdActivity.this, "请输入手机号");
					return;
				}

				if (!StringUtil.isMobileNO(mobile)) {
					MessageBox.show(ForgetPasswdActivity.this, "无效的手机号");
					return;
				}

				// Disabling before the task starts stops repeated taps from sending more requests.
				// The control comes back only from the listener after a failure, or when the
				// countdown reaches zero.
				codeText.setEnabled(false);
				GetVerificationCodeTask task = new GetVerificationCodeTask();
				task.setTaskListener(getVerificationCodeListener);
				task.execute(new String[] { mobile, "forgetpwd" });
			}
		});

		resetLayout = this.findViewById(R.id.resetLayout);
		resetLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = mobileEdit.getText().toString();

				if (StringUtil.isEmptyOrNull(mobile)) {
					MessageBox.show(ForgetPasswdActivity.this, "请输入手机号");
					return;
				}

				if (!StringUtil.isMobileNO(mobile)) {
					MessageBox.show(ForgetPasswdActivity.this, "无效的手机号");
					return;
				}

				String code = codeEdit.getText().toString();
				if (StringUtil.isEmptyOrNull(code)) {
					MessageBox.show(ForgetPasswdActivity.this, "请输入验证码");
					return;
				}

				String passwd = passwdEdit.getText().toString();
				if (StringUtil.isEmptyOrNull(passwd)) {
					MessageBox.show(ForgetPasswdActivity.this, "请输入密码");
					return;
				}

				String passwd2 = passwd2Edit.getText().toString();
				// A non-empty password never equals an empty confirmation, so this one comparison
				// also rejects a blank second field.
				if (!passwd.equals(passwd2)) {
					MessageBox.show(ForgetPasswdActivity.this, "确认密码不正确");
					return;
				}

				// The control stays disabled while the request runs, and resetListener re-enables
				// it only on failure.
				resetLayout.setEnabled(false);
				ResetPasswdTask task = new ResetPasswdTask();
				task.setTaskListener(resetListener);
				// Only the MD5 hash of the password is handed to the task, never the typed text.
				task.execute(new String[] { mobile, code,
						MD5Util.getMD5String(passwd) });
			}
		});
	}

	/**
	 * 重置密码任务监听器
	 */
	private TaskListener resetListener = new TaskListener() {

		@Override
		public void onComplete(DataResult result) {
			// A nonzero state is treated as a failed request. A nonzero error code is treated as a
			// rejection, and its message is shown.
			if (result.state != 0) {
				MessageBox.show(ForgetPasswdActivity.this, "访问异常，请重试");
				resetLayout.setEnabled(true);
			} else {
				if (result.getErrCode() != 0) {
					MessageBox.show(ForgetPasswdActivity.this,
							result.getErrMsg());
					resetLayout.setEnabled(true);
				} else {
					// The activity closes only when the user dismisses the success box, not as
					// soon as the reply arrives.
					MessageBox.show(ForgetPasswdActivity.this, "密码重置成功",
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ForgetPasswdActivity.this
											.setResult(Activity.RESULT_OK);
									ForgetPasswdActivity.this.finish();
								}
							});
				}
			}
		}

	};

	/**
	 * 获取验证码任务监听器
	 */
	private TaskListener getVerificationCodeListener = new TaskListener() {

		@Override
		public void onComplete(DataResult result) {
			if (result.state != 0) {
				MessageBox.show(ForgetPasswdActivity.this, "访问异常，请重试");
				codeText.setEnabled(true);
			} else {
				if (result.getErrCode() != 0) {
					MessageBox.show(ForgetPasswdActivity.this,
							result.getErrMsg());
					codeText.setEnabled(true);
				} else {
					MessageBox.show(ForgetPasswdActivity.this, "验证码已发送");
					// For example, the label shows "60s" at once, then Countdown shows 59 down to
					// 1 at one-second steps, and at 0 the label resets and the control is enabled.
					countdown = 60;
					changeCodeBtnText();
					new Handler().postDelayed(new Countdown(), 1000);
				}
			}
		}
	};

	/**
	 * 改变验证码获取控件的文本信息。
	 */
	private void changeCodeBtnText() {
		// Posting to the UI thread lets both the task listener and the delayed Countdown runnables
		// call this without touching views from another thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (countdown > 0) {
					codeText.setText(countdown + "s后重新发送");
				} else {
					codeText.setText("发送验证码");
					codeText.setEnabled(true);
				}
			}
		});
	}

	/**
	 * 倒计时，60秒后可以重发验证码
	 */
	private class Countdown implements Runnable {
		@Override
		public void run() {
			// Each run schedules the next one only while the count is still positive, so the chain
			// stops after 60 runs.
			countdown--;
			changeCodeBtnText();
			if (countdown > 0) {
				new Handler().postDelayed(new Countdown(), 1000);
			}
		}
	}
}
