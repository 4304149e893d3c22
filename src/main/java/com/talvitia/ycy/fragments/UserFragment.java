/*
 * Builds and drives the user page: initView wires each row of the layout to an activity or action,
 * with several of them gated on UserContext login state, and starts three background loads (cache
 * size, avatar image and user info). Results from the login (101), profile (105) and VIP upgrade
 * (103) activities return through onActivityResult, which refreshes the header via updateUserView
 * and re-runs GetUserInfoTask where needed. Both TaskListener fields write into views that
 * initView has already found, so they rely on initView running before any task is started. The
 * qiandaoImage tag is shared state between the sign-in click handler and both listeners.
 */
package com.talvitia.ycy.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvitia.components.ImageLoader;
import com.talvitia.components.ImageLoader.OnLoadListener;
import com.talvitia.mmx.R;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageCache;
import com.talvitia.ycy.ImageManager;
import com.talvitia.ycy.UserContext;
import com.talvitia.ycy.activity.AboutActivity;
import com.talvitia.ycy.activity.FeedbackActivity;
import com.talvitia.ycy.activity.GameActivity;
import com.talvitia.ycy.activity.LoginActivity;
import com.talvitia.ycy.activity.MyContentsActivity;
import com.talvitia.ycy.activity.MyFavoritesActivity;
import com.talvitia.ycy.activity.MyMessagesActivity;
import com.talvitia.ycy.activity.UpgradeVipActivity;
import com.talvitia.ycy.activity.UserInfoActivity;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.tasks.GetUserInfoTask;
import com.talvitia.ycy.tasks.SignInTask;
import com.talvitia.ycy.tasks.TaskListener;

import java.io.File;

public class UserFragment extends BaseFragment {
	private View rootView;
	private ImageView qiandaoImage;
	private TextView moneyText, usernameText;
	private View vipLayout;

	private View myFavoriteLayout, myContentLayout, myMessageLayout, gameLayout, commentLayout, aboutLayout, clearCacheLayout;
	private View moneyIntro, moneyLayout;
	private ImageView bianjiImage;
	private ImageView avatarImage;
	private TextView cacheSizeText;
	/**
	 * Shared by the avatar and the username text, so tapping either opens the login screen, but
	 * only while logged out; request code 101 is picked up in onActivityResult.
	 */
	private OnClickListener loginListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (!UserContext.getInstance().isLogged()) {
				Intent intn = new Intent();
				intn.setClass(getActivity(), LoginActivity.class);
				startActivityForResult(intn, 101);
			}
		}
	};
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected int getLayoutResId() {
    	return R.layout.fragment_user;
    }
    
    @Override
    protected void initView(View view) {
    	// The tip broadcast is sent through LocalBroadcastManager, so it reaches only receivers
    	// registered in this app process, and only while the stored switch_moneytip flag is false.
    	if (!Global.getInstance().getSwitchData("switch_moneytip")) {
    		Intent intn = new Intent();
    		intn.putExtra("kind", "moneytip");
    		intn.setAction("com.talvitia.ycy.broadcast.showTips");
        	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intn);
		}
		vipLayout = view.findViewById(R.id.vipLayout);
		vipLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (UserContext.getInstance().isLogged())
				{
					upgrade();
				}
				else
				{
					MessageBox.show(getActivity(), "请先登录。");
				}
			}
		});
		
		moneyIntro = view.findViewById(R.id.moneyIntro);
		moneyLayout = view.findViewById(R.id.moneyLayout);
		moneyLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				moneyIntro.setVisibility(View.VISIBLE);
				// A new Handler is created on every tap and each one schedules its own hide. If
				// the layout is tapped again within 3000 ms, the earlier timer still fires and
				// hides the intro before the later tap's three seconds have passed.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						moneyIntro.setVisibility(View.INVISIBLE);
					}
				}, 3000);
			}
		});

		final ImageView cacheSwitchImage = (ImageView)view.findViewById(R.id.cacheSwitchImage);
		cacheSwitchImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// toggleSwitchData returns the new value, which picks the icon directly; the line
				// after this listener sets the starting icon from the stored value.
				boolean cacheSwitch = Global.getInstance().toggleSwitchData("switch_cache");
				cacheSwitchImage.setImageResource(cacheSwitch?R.drawable.kaiguan_kai:R.drawable.kaiguan_guan);
			}
		});
		cacheSwitchImage.setImageResource(Global.getInstance().getSwitchData("switch_cache")?R.drawable.kaiguan_kai:R.drawable.kaiguan_guan);
		
		clearCacheLayout = view.findViewById(R.id.clearCacheLayout);
		cacheSizeText = (TextView)view.findViewById(R.id.cacheSizeText);
		clearCacheLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DialogBox.show(getActivity(), "清除缓存", "你确定要清除缓存吗？（该操作不会删除已下载的表情包。）", new String[]{"取消", "确定"}, new DialogBox.OnClickListener() {
					@Override
					public void onClick(View v, int buttonIndex) {
						// Index 1 is the second button in the array passed to the dialog; index 0
						// closes the dialog without doing anything.
						if (1 == buttonIndex)
						{
							clearCache();
						}
					}
				});
			}
		});

		myContentLayout = view.findViewById(R.id.myContentLayout);
		myContentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (UserContext.getInstance().isLogged())
				{
					Intent intn = new Intent();
					intn.setClass(getActivity(), MyContentsActivity.class);
					startActivity(intn);
				}
				else
				{
					MessageBox.show(getActivity(), "请先登录。");
				}
			}
		});
		
		myFavoriteLayout = view.findViewById(R.id.myFavoriteLayout);
		myFavoriteLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intn = new Intent();
				intn.setClass(getActivity(), MyFavoritesActivity.class);
				startActivity(intn);
			}
		});
		
		myMessageLayout = view.findViewById(R.id.myMessageLayout);
		myMessageLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (UserContext.getInstance().isLogged())
				{
					Intent intn = new Intent();
					intn.setClass(getActivity(), MyMessagesActivity.class);
					startActivity(intn);
				}
				else
				{
					MessageBox.show(getActivity(), "请先登录。");
				}
			}
		});
		
		gameLayout = view.findViewById(R.id.gameLayout);
		gameLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intn = new Intent();
				intn.setClass(getActivity(), GameActivity.class);
				startActivity(intn);
			}
		});

		commentLayout = view.findViewById(R.id.commentLayout);
		commentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intn = new Intent();
				intn.setClass(getActivity(), FeedbackActivity.class);
				startActivity(intn);

			}
		});

		aboutLayout = view.findViewById(R.id.aboutLayout);
		aboutLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intn = new Intent();
				intn.setClass(getActivity(), AboutActivity.class);
				startActivity(intn);
			}
		});

		// The cache size is measured off the UI thread, and the text view is filled in only when
		// the task finishes, so it keeps its layout text until then.
		GetCacheSizeTask task = new GetCacheSizeTask(cacheSizeText);
		task.execute();
		
		avatarImage = (ImageView)view.findViewById(R.id.avatarImage);
		avatarImage.setOnClickListener(loginListener);
		
		usernameText = (TextView)view.findViewById(R.id.usernameText);
		usernameText.setOnClickListener(loginListener);
		
		bianjiImage = (ImageView)view.findViewById(R.id.bianjiImage);
		bianjiImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intn = new Intent();
				intn.setClass(getActivity(), UserInfoActivity.class);
				// Opened whether or not the user is logged in, because this icon is hidden while
				// logged out; its result arrives as request code 105.
				startActivityForResult(intn, 105);
			}
		});
		
		qiandaoImage = (ImageView)view.findViewById(R.id.qiandaoImage);
		// The tag holds today's sign-in state. 0 means coins can still be claimed and 1 means they
		// were already claimed. It is set to 1 by a successful sign-in or by user info reporting
		// SignIn == 2, and back to 0 by user info reporting SignIn == 1.
		qiandaoImage.setTag(0);
		qiandaoImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Integer n = (Integer)qiandaoImage.getTag();
				if (n == 1)
				{
					MessageBox.show(getActivity(), "今天已领金币，明天再来吧。");
				}
				else
				{
					if (UserContext.getInstance().isVip())
					{
						// Disabling the icon blocks a second SignInTask while one is running.
						// signInListener turns it back on after every outcome, including failure.
						qiandaoImage.setEnabled(false);
						SignInTask task = new SignInTask();
						task.setTaskListener(signInListener);
						task.execute();
					}
					else
					{
						DialogBox.show(getActivity(), "升级VIP会员，每天领取一个金币！", new String[]{"取消", "升级"}, new DialogBox.OnClickListener() {
							@Override
							public void onClick(View v, int buttonIndex) {
								if (1 == buttonIndex)
								{
									upgrade();
								}
							}
						});
					}
				}
			}
		});
		
		moneyText = (TextView)view.findViewById(R.id.moneyText);

		// Has to come after usernameText, qiandaoImage and bianjiImage are looked up, because it
		// writes to all three.
		updateUserView();
		
		ImageLoader loader = new ImageLoader(getActivity());
		// On success the downloaded file name is stored in ImageCache under the avatar URL, which
		// is where onActivityResult later reads it with getCachedImage. A null bitmap leaves the
		// avatar view as it is.
		loader.load(Global.getInstance().getSmallAvatarUrl(), false, new OnLoadListener() {
			@Override
			public void onComplete(Bitmap bitmap, String filename) {
				if (bitmap != null)
				{
					ImageCache.getInstance().addImage(Global.getInstance().getSmallAvatarUrl(), filename);
					avatarImage.setImageBitmap(bitmap);
				}
			}
		});
		
		GetUserInfoTask userInfoTask = new GetUserInfoTask();
		userInfoTask.setTaskListener(getUserInfoListener);
		userInfoTask.execute();
    }
    
    /**
     * Request code 103 is handled in onActivityResult, which reloads user info only when the
     * result is RESULT_OK.
     */
    private void upgrade() {
		Intent intn = new Intent();
		intn.setClass(getActivity(), UpgradeVipActivity.class);
		startActivityForResult(intn, 103);
	}
    
	private void clearCache() {
		// When external storage is not mounted nothing is cleared and the shown size stays
		// unchanged; after a clear the label is set to 0KB without measuring again.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED))
		{
			ImageManager.clearCache();
			cacheSizeText.setText("0KB");
		}
	}

    public class GetCacheSizeTask extends AsyncTask<Integer, String, String>{
		private TextView view;
		public GetCacheSizeTask(TextView view)
		{
			this.view = view;
		}
		@Override
		protected String doInBackground(Integer...arg0) {
			// Worked example: 1536 bytes is over 1024 but not over 1048576, so it becomes
			// round(153600/1024)=150, then 150/100.0 = "1.5KB". 3000000 bytes becomes
			// round(286.1)=286, giving "2.86MB". Exactly 1024 gives "1024B", because the
			// comparisons are strict.
			long totalSize = ImageManager.getCacheSize();
			// Size rounded to two decimals
			return totalSize>(1024*1024)?(Math.round(totalSize*100.0/1024/1024)/100.0)+"MB":(totalSize>1024?(Math.round(totalSize*100.0/1024)/100.0)+"KB":(totalSize +"B"));
		}
		@Override
		protected void onPostExecute(String size) {
			// The task holds the view passed to its constructor, and onPostExecute runs on the UI
			// thread, so the text is set there.
			if (null != view)
			{
				view.setText(size);
			}
		};
	}

    private void updateUserView()
    {
    	// When logged in, shows the nickname and the sign-in and edit icons. When logged out, both
    	// icons become GONE and a login prompt replaces the name; the avatar and coin text are not
    	// touched here.
    	if (UserContext.getInstance().isLogged())
    	{
    		usernameText.setText(UserContext.getInstance().getNickname());
			qiandaoImage.setVisibility(View.VISIBLE);
    		bianjiImage.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		qiandaoImage.setVisibility(View.GONE);
    		bianjiImage.setVisibility(View.GONE);
    		usernameText.setText("点击登录");
    	}
    }

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// A successful login refreshes the header, shows the cached avatar if the loader has
		// stored one, and fetches user info for the coin, VIP and sign-in state. A cancelled login
		// changes nothing.
		if (101 == requestCode)
		{
			if (Activity.RESULT_OK == resultCode)
			{
				updateUserView();
				File file = ImageCache.getInstance().getCachedImage(Global.getInstance().getSmallAvatarUrl());
				if (null != file)
				{
					avatarImage.setImageURI(Uri.fromFile(file));
				}
				
				GetUserInfoTask task = new GetUserInfoTask();
				task.setTaskListener(getUserInfoListener);
				task.execute();
			}
		}
		else if (105 == requestCode)
		{
			// The header is refreshed for any result code. 1006 reloads the avatar from the cache,
			// and if the user is no longer logged in on return, the avatar and coin count go back
			// to their defaults.
			updateUserView();
			if (1006 == resultCode)
			{
				File file = ImageCache.getInstance().getCachedImage(Global.getInstance().getSmallAvatarUrl());
				if (null != file)
				{
					avatarImage.setImageURI(Uri.fromFile(file));
				}
			}
			
			if (!UserContext.getInstance().isLogged())
			{
				avatarImage.setImageResource(R.drawable.avatar);
				moneyText.setText("0");
			}
		}
		else if (102 == requestCode)
		{
			
		}
		else if (103 == requestCode)
		{
			// User info is fetched again only after a successful upgrade, so the VIP data in
			// UserContext and the coin count are refreshed.
			if (Activity.RESULT_OK == resultCode)
			{
				GetUserInfoTask task = new GetUserInfoTask();
				task.setTaskListener(getUserInfoListener);
				task.execute();
			}
		}
		
	}

	/**
	 * A state of 0 means the request completed and an errCode of 0 means the server accepted the
	 * sign-in. Only then is the tag set to 1 and the coin text replaced with the returned Money
	 * value; any other outcome just shows a message.
	 */
	private TaskListener signInListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			if (0 == result.state)
			{
				if (0 == result.getErrCode())
				{
					MessageBox.show(getActivity(), "获得1个金币");
					moneyText.setText(""+result.getInt("Money"));
					qiandaoImage.setTag(1);
				}
				else
				{
					MessageBox.show(getActivity(), result.getErrMsg());
				}
			}
			else
			{
				MessageBox.show(getActivity(), "访问异常，请重试");
			}
			
			qiandaoImage.setEnabled(true); 
		}
	};
	/**
	 * Any non-zero state or errCode is ignored without a message, so the coins, VIP data and tag
	 * keep their previous values. A SignIn value other than 1 or 2 also leaves the tag unchanged.
	 */
	private TaskListener getUserInfoListener = new TaskListener() {
		@Override
		public void onComplete(DataResult result) {
			if (0 == result.state)
			{
				if (0 == result.getErrCode())
				{
					moneyText.setText(""+result.getInt("Money"));
					int isVip = result.getInt("IsVip");
					String vipEndTime = result.getString("VipEndTime");
					UserContext.getInstance().updateVipInfo(isVip, vipEndTime);
					int signIn = result.getInt("SignIn");
					// SignIn 1 clears the tag, which an account signed in earlier may have set.
					if (1 == signIn)
					{
						qiandaoImage.setTag(0);
						//需要签到
					}
					else if (2 == signIn)
					{
						qiandaoImage.setTag(1);
						//不需要签到
					}
				}
			}
		}
	};
}
