/*
 * Profile screen that shows the user's avatar, nickname, mobile and email and sends edits to
 * sub-screens. onCreate fills the nickname from UserContext, starts loading the small avatar, then
 * runs GetUserInfoTask, whose listener stores the returned User and overwrites the three text
 * fields. Avatar, nickname and email edits are started for a result with request codes 116, 118
 * and 119. onActivityResult reloads the avatar, or copies the returned value into both the text
 * view and the cached User. Back reports result 1006 after an avatar change, and a confirmed
 * sign-out reports RESULT_OK.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvitia.components.ImageLoader;
import com.talvitia.mmx.R;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageCache;
import com.talvitia.ycy.UserContext;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.domain.User;
import com.talvitia.ycy.tasks.GetUserInfoTask;
import com.talvitia.ycy.tasks.TaskListener;

public class UserInfoActivity extends Activity{
	private View avatarLayout;
	private ImageView avatarImage;
	private TextView nicknameText;
	private TextView mobileText;
	private TextView emailText;
	private User user;
	/**
	 * Set when the avatar screen returns, whatever its result code, and read by the back button.
	 */
	private boolean avatarUpdated = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
	
		View backView = findViewById(R.id.backView);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 1006 tells the caller the avatar changed. Without a change no result is set, so
				// the caller gets RESULT_CANCELED.
				if(avatarUpdated) setResult(1006);
				finish();
			}
		});
		
		View logoutLayout = findViewById(R.id.logoutLayout);
		logoutLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				DialogBox.show(UserInfoActivity.this, "确定退出吗?", new String[]{"取消","确定"}, new DialogBox.OnClickListener() {
					@Override
					public void onClick(View view, int buttonIndex) {
						// Index 1 is the second label, "确定". Index 0 closes the dialog with no
						// further action.
						if(buttonIndex==1){
							UserContext.getInstance().signOut();
							setResult(RESULT_OK);
							finish();
						}						
					}
				});
			}
		});
		
		avatarLayout = findViewById(R.id.avatarLayout);
		avatarImage = (ImageView)findViewById(R.id.avatarImage);
		nicknameText = (TextView)findViewById(R.id.nicknameText);
		mobileText = (TextView)findViewById(R.id.mobileText);
		emailText = (TextView)findViewById(R.id.emailText);
		
		nicknameText.setText(UserContext.getInstance().getNickname());
		
		avatarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intn = new Intent();
				intn.setClass(UserInfoActivity.this, AvatarActivity.class);
				startActivityForResult(intn, 116);				
			}
		});
		
		View nickLayout = findViewById(R.id.nickLayout);
		nickLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Intent intn = new Intent();
				intn.setClass(UserInfoActivity.this, MyNicknameActivity.class);
				// Passes the fetched nickname, or an empty string if GetUserInfoTask has not
				// delivered a user yet.
				intn.putExtra("nickname", user!=null ? user.getNickname() : "");
				startActivityForResult(intn, 118);
			}
		});
		
		View emailLayout = findViewById(R.id.emailLayout);
		emailLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Intent intn = new Intent();
				intn.setClass(UserInfoActivity.this, MyEmailActivity.class);
				intn.putExtra("email", user!=null ? user.getEmail() : "");
				startActivityForResult(intn, 119);
			}
		});

		View addressLayout = findViewById(R.id.addressLayout);
		addressLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Intent intn = new Intent();
				intn.setClass(UserInfoActivity.this, MyAddressesActivity.class);
				startActivity(intn);
			}
		});				
		
		// 显示小头像				
		ImageLoader loader = new ImageLoader(UserInfoActivity.this);
		// The loaded file is registered in ImageCache under the avatar URL before it is shown. A
		// null bitmap leaves the avatar image unchanged.
		loader.load(Global.getInstance().getSmallAvatarUrl(),false, new ImageLoader.OnLoadListener(){
			@Override
			public void onComplete(Bitmap bitmap,String filename) {
				// 显示图片
				if(bitmap != null){
					// 缓存图片
					ImageCache.getInstance().addImage(Global.getInstance().getSmallAvatarUrl(), filename);
					
                    avatarImage.setImageBitmap(bitmap);
				}
			}		
		});
		
		// 获取个人信息
		GetUserInfoTask task = new GetUserInfoTask();
		task.setTaskListener(getUserInfoListener);
		// The task runs asynchronously. Until its listener fires, user is null and the edit
		// screens receive empty strings.
		task.execute(new String[]{});
	}
	
	private TaskListener getUserInfoListener = new TaskListener(){
		@Override
		public void onComplete(DataResult result) {
			// Only state 0 is taken as success. Any other state, or a null User, leaves the fields
			// as they are.
			if(result.state == 0){
				user = (User)result.data;
			
				if(user!=null){
					nicknameText.setText(user.getNickname());
					mobileText.setText(user.getMobile());
					emailText.setText(user.getEmail());
				}
			}			
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads the avatar with the flag true, where onCreate passes false. The avatar is marked
		// updated even if that screen was cancelled.
		if (requestCode == 116) {
			avatarUpdated = true;
			
			// 显示小头像				
			ImageLoader loader = new ImageLoader(UserInfoActivity.this);
			loader.load(Global.getInstance().getSmallAvatarUrl(),true, new ImageLoader.OnLoadListener(){
				@Override
				public void onComplete(Bitmap bitmap,String filename) {
					// 显示图片
					if(bitmap != null){
						// 缓存图片
						ImageCache.getInstance().addImage(Global.getInstance().getSmallAvatarUrl(), filename);
						
	                    avatarImage.setImageBitmap(bitmap);
					}
				}		
			});
		}else if(requestCode == 118){
			// 修改昵称返回
			if(RESULT_OK == resultCode){
				// On RESULT_OK the edit screen must return the value under "nickname". The User
				// copy is updated too, so a later edit starts from the new value.
				String nickname = data.getExtras().getString("nickname");
				nicknameText.setText(nickname);
				if(user!=null) user.setNickname(nickname);
			}
		}else if(requestCode == 119){
			// 修改邮箱返回
			if(RESULT_OK == resultCode){
				// Same as the nickname case: the value must come back under "email".
				String email = data.getExtras().getString("email");
				emailText.setText(email);
				if(user!=null) user.setEmail(email);
			}
		}
    }
}
