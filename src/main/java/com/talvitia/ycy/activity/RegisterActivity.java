/*
 * Registers an account with a mobile number, an SMS verification code and a password. The code
 * button checks the number, then runs GetVerificationCodeTask with "reg". On success it starts a
 * 60-second countdown that relabels the button and re-enables it at zero. The register button
 * checks all three fields and runs RegisterTask with the MD5 of the password. On success it sets
 * RESULT_OK and finishes once the user dismisses the message.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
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
import com.talvitia.ycy.tasks.RegisterTask;
import com.talvitia.ycy.tasks.TaskListener;

public class RegisterActivity extends Activity {

	private EditText mobileEdit;
	private EditText codeEdit;
	private EditText passwdEdit;
	private TextView codeText;
	private View regLayout;
	/**
	 * Seconds left before a new code may be requested; decremented by Countdown and read by
	 * changeCodeBtnText.
	 */
	private int countdown;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		View backView=findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}});
			
		mobileEdit=(EditText)findViewById(R.id.mobileEdit);
		codeEdit=(EditText)findViewById(R.id.codeEdit);
		passwdEdit=(EditText)findViewById(R.id.passwdEdit);
		
		codeText=(TextView)findViewById(R.id.codeText);
		codeText.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				String mobile = mobileEdit.getText().toString();
				if(StringUtil.isEmptyOrNull(mobile)){
					MessageBox.show(RegisterActivity.this, "请输入手机号");
				}else if(!StringUtil.isMobileNO(mobile)){
					MessageBox.show(RegisterActivity.this, "无效的手机号");
				}else{
					// Disabled so repeated taps cannot send several requests; it comes back on
					// failure or when the countdown reaches 0.
					codeText.setEnabled(false);
					GetVerificationCodeTask task = new GetVerificationCodeTask();
					task.setTaskListener(getVerificationCodeListener);
					task.execute(mobile, "reg");
				}
			}});
		TextView licenseText=(TextView)findViewById(R.id.licenseText);
		licenseText.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intn=new Intent();
				intn.setClass(RegisterActivity.this, LicenseActivity.class);
				startActivity(intn);
			}});
		
		regLayout=findViewById(R.id.regLayout);
		regLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				String mobile = mobileEdit.getText().toString();
				if(StringUtil.isEmptyOrNull(mobile)){
					MessageBox.show(RegisterActivity.this, "请输入手机号");
					return;
				}else if(!StringUtil.isMobileNO(mobile)){
					MessageBox.show(RegisterActivity.this, "无效的手机号");
					return;
				}
				String code = codeEdit.getText().toString();
				if(StringUtil.isEmptyOrNull(code)){
					MessageBox.show(RegisterActivity.this, "请输入验证码");
					return;
				}
				String passwd=passwdEdit.getText().toString();
				if(StringUtil.isEmptyOrNull(passwd)){
					MessageBox.show(RegisterActivity.this, "请输入密码");
					return;
				}
				// Stays disabled while the request runs and is re-enabled only on failure; on
				// success the activity finishes instead.
				regLayout.setEnabled(false);
				
				RegisterTask task = new RegisterTask();
				task.setTaskListener(registerListener);
				// Only the MD5 hash of the password is passed to the task.
				task.execute(mobile,code,MD5Util.getMD5String(passwd));
			}
		
		});
	}
	
	private TaskListener registerListener = new TaskListener(){
		@Override
		public void onComplete(DataResult result) {
			if (result.state == 0) {
				if (result.getErrCode() == 0) {
					// The result is set and the activity closed only when the user taps the
					// message box.
					MessageBox.show(RegisterActivity.this, "注册成功",new View.OnClickListener(){

						@Override
						public void onClick(View arg0) {
							setResult(Activity.RESULT_OK);
							finish();
						}});
					
				} else {
					MessageBox.show(RegisterActivity.this, result.getErrMsg());
					regLayout.setEnabled(true);
				}
			} else {
				MessageBox.show(RegisterActivity.this, "访问异常，请重试");
				regLayout.setEnabled(true);
			}
		}
	};
	
	

	private TaskListener getVerificationCodeListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			if (result.state == 0) {
				if (result.getErrCode() == 0) {
					MessageBox.show(RegisterActivity.this, "验证码已发送");
					// From 60, the label first shows "60s…", and each one-second tick lowers it by
					// one. After 60 ticks countdown is 0, so the label resets and the button is
					// enabled.
					countdown=60;
					changeCodeBtnText();
					new Handler().postDelayed(new Countdown(),1000);
				} else {
					MessageBox.show(RegisterActivity.this, result.getErrMsg());
					codeText.setEnabled(true);
				}
			} else {
				MessageBox.show(RegisterActivity.this, "访问异常，请重试");
				codeText.setEnabled(true);
			}
		}
	};
	
	/**
	 * Each run schedules a fresh Countdown one second later only while countdown is above 0, so
	 * the chain ends by itself at zero.
	 */
	private class Countdown implements Runnable{

		@Override
		public void run() {
			countdown--;
			changeCodeBtnText();
			if(countdown>0){
				new Handler().postDelayed(new Countdown(),1000);	
			}
		}
		
	}
	
	/**
	 * Runs on the UI thread. A positive count shows the seconds left, and zero or less restores
	 * the label and re-enables the button.
	 */
	private void changeCodeBtnText(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(countdown>0){
					codeText.setText(countdown+"s后重新发送");
				}else{
					codeText.setText("发送验证码");
					codeText.setEnabled(true);
				}
			}});
		
	}
}
