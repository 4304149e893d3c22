/*
 * Lets the user sign in with a mobile number and either a password or an SMS verification code,
 * and returns RESULT_OK to the caller on success. Each click handler validates input, disables the
 * pressed control and starts a LoginTask or GetVerificationCodeTask. The matching TaskListener
 * re-enables that control on failure or finishes the activity on success. logMode is shared by the
 * mode toggle and the login handler to pick which field is read. countdown is shared by the code
 * listener and the Countdown runnables, which re-enable the send button after 60 seconds.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.talvitia.mmx.R;
import com.talvitia.utils.MD5Util;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.tasks.GetVerificationCodeTask;
import com.talvitia.ycy.tasks.LoginTask;
import com.talvitia.ycy.tasks.TaskListener;

public class LoginActivity extends Activity {

	/**
	 * Toggled with 1 - logMode, so it only ever alternates between 0 and 1.
	 */
	private int logMode = 0; // 0-passwd, 1-vcode

	private EditText mobileEdit;
	private EditText passwdEdit;
	private View vcodeLayout;
	private TextView logModeText;
	private EditText codeEdit;
	private TextView codeText;
	private View loginLayout;

	/**
	 * Seconds left before another code may be requested; set to 60 after a successful send and
	 * decremented once per Countdown tick.
	 */
	private int countdown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// 返回上一页
		View backView = findViewById(R.id.backView);
		backView.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		// 注册
		TextView regText = (TextView) findViewById(R.id.regText);
		regText.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intn = new Intent();
				intn.setClass(LoginActivity.this, RegisterActivity.class);
				// Request code 102 is matched in onActivityResult, so a successful registration
				// also closes this screen.
				startActivityForResult(intn, 102);
			}
		});

		// 手机号、密码
		mobileEdit = (EditText) findViewById(R.id.mobileEdit);
		passwdEdit = (EditText) findViewById(R.id.passwdEdit);

		// 忘记密码
		TextView forgetPwdText = (TextView) findViewById(R.id.forgetPwdText);
		forgetPwdText.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent inst = new Intent();
				inst.setClass(LoginActivity.this, ForgetPasswdActivity.class);
				startActivity(inst);
			}
		});

		// 验证码登录
		vcodeLayout = findViewById(R.id.vcodeLayout);
		logModeText = (TextView)findViewById(R.id.logModeText);
		logModeText.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Flips 0 to 1 or 1 to 0; the label then offers the mode the user is not currently
				// in.
				logMode = 1 - logMode;
				vcodeLayout.setVisibility(logMode == 1 ? View.VISIBLE : View.INVISIBLE);
				passwdEdit.setVisibility(logMode == 1 ? View.INVISIBLE : View.VISIBLE);
				logModeText.setText(getResources().getString(
						logMode == 1 ? R.string.text_login_by_passwd : R.string.text_login_by_vcode));
			}
		});

		// 获取校验码
		codeEdit = (EditText) findViewById(R.id.codeEdit);
		codeText = (TextView) findViewById(R.id.codeText);
		codeText.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				String mobile = mobileEdit.getText().toString();
				if (StringUtil.isEmptyOrNull(mobile)) {
					MessageBox.show(LoginActivity.this, "请输入手机号");
				} else if (!StringUtil.isMobileNO(mobile)) {
					MessageBox.show(LoginActivity.this, "无效的手机号");
				} else {
					// Stays disabled until the listener re-enables it on failure or the countdown
					// ends, which blocks duplicate send requests.
					codeText.setEnabled(false);
					GetVerificationCodeTask task = new GetVerificationCodeTask();
					task.setTaskListener(getVerificationCodeListener);
					task.execute(mobile, "login");
				}
			}
		});

		loginLayout = findViewById(R.id.loginLayout);
		loginLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				String mobile = mobileEdit.getText().toString();
				if (StringUtil.isEmptyOrNull(mobile)) {
					MessageBox.show(LoginActivity.this, "请输入手机号");
				} else if (!StringUtil.isMobileNO(mobile)) {
					MessageBox.show(LoginActivity.this, "无效的手机号");
				} else {
					// Both start empty and only the active mode's field is filled, yet both are
					// passed to the task, with passwd run through MD5Util even when it is empty.
					String passwd = "";
					String code = "";
					if (logMode == 0) {
						passwd = passwdEdit.getText().toString();
						if (StringUtil.isEmptyOrNull(passwd)) {
							MessageBox.show(LoginActivity.this, "请输入密码");
							return;
						}
					} else {
						code = codeEdit.getText().toString();
						if (StringUtil.isEmptyOrNull(code)) {
							MessageBox.show(LoginActivity.this, "请输入验证码");
							return;
						}
					}
					loginLayout.setEnabled(false);
					LoginTask task = new LoginTask();
					task.setTaskListener(loginListener);
					// Arguments are mobile, hashed password, code and the mode as the string "0"
					// or "1".
					task.execute(mobile, MD5Util.getMD5String(passwd), code, logMode + "");
				}
			}
		});
	}

	/**
	 * Goes through runOnUiThread so the listener and the Countdown runnables can both call it; at
	 * zero it restores the label and re-enables the button.
	 */
	private void changeCodeBtnText() {
		runOnUiThread(new Runnable() {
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

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful registration counts; any other result leaves the login screen open.
		if (requestCode == 102 && resultCode == Activity.RESULT_OK) { // 注册
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	// 登录服务器的回调函数
	private TaskListener loginListener = new TaskListener() {
		public void onComplete(DataResult result) {
			// state reports a request failure and errCode a server-side rejection; both failure
			// branches re-enable the login button so the user can retry.
			if (result.state == 0) { // 无异常，解析反馈内容
				if (result.getErrCode() == 0) {
					setResult(Activity.RESULT_OK);
					LoginActivity.this.finish();
				} else {
					MessageBox.show(LoginActivity.this, result.getErrMsg());
					loginLayout.setEnabled(true);
				}
			} else {
				MessageBox.show(LoginActivity.this, "访问异常，请重试");
				loginLayout.setEnabled(true);
			}
		}
	};

	// 获取校验码的回调函数
	private TaskListener getVerificationCodeListener = new TaskListener() {
		public void onComplete(DataResult result) {
			if (result.state == 0) { // 无异常，解析反馈内容
				if (result.getErrCode() == 0) {
					MessageBox.show(LoginActivity.this, "验证码已发送");
					// Example: 60 shows "60s后重新发送" at once, then each one-second tick shows 59
					// down to 1, and the 60th tick reaches 0 and re-enables the button.
					countdown = 60;
					changeCodeBtnText();
					new Handler().postDelayed(new Countdown(), 1000);
				} else {
					MessageBox.show(LoginActivity.this, result.getErrMsg());
					codeText.setEnabled(true);
				}
			} else {
				MessageBox.show(LoginActivity.this, "访问异常，请重试");
				codeText.setEnabled(true);
			}
		}
	};

	// 验证码倒计时
	private class Countdown implements Runnable {
		/**
		 * Each tick schedules a fresh Countdown one second later only while time remains, so the
		 * chain stops by itself at zero.
		 */
		public void run() {
			countdown--;
			changeCodeBtnText();
			if (countdown > 0) {
				new Handler().postDelayed(new Countdown(), 1000);
			}
		}
	}
}
