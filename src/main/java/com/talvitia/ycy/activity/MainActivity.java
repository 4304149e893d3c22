/*
 * Hosts three tab fragments behind a NavBar, swapping them into the fragments container and
 * keeping the selected index across recreation. onTabClick is the single switching path, called
 * from onCreate, onResume and the tab listener. It creates each fragment lazily, replaces the
 * shown one, or refreshes it when the same tab is tapped again. While resumed, two local broadcast
 * receivers show a money tip banner or, once per instance, a new-version dialog that leads to a
 * download. Leaving takes two back presses, and temporary images are cleared at start and on
 * passed-through key events.
 */
package com.talvitia.ycy.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.talvitia.TalviTiaClient;
import com.talvitia.VersionInfo;
import com.talvitia.mmx.R;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageManager;
import com.talvitia.ycy.controls.DialogBox;
import com.talvitia.ycy.controls.NavBar;
import com.talvitia.ycy.fragments.BaseFragment;
import com.talvitia.ycy.fragments.GcFragment;
import com.talvitia.ycy.fragments.Home2Fragment;
import com.talvitia.ycy.fragments.UserFragment;

public class MainActivity extends FragmentActivity {
	private NavBar navBar;
	private View moneyTipLayout;

	/**
	 * -1 means no tab is shown yet; saved under "index" and restored in onCreate and
	 * onRestoreInstanceState.
	 */
	private int currIndex = -1;
	private BaseFragment currFragment;
	private BaseFragment[] fragments;

	/**
	 * Set by the first new-version broadcast so later ones are ignored for the life of this
	 * instance.
	 */
	private boolean versionChecked = false;

	/**
	 * 0 until the first back event after each resume; after that, key events are passed on
	 * normally.
	 */
	private int backPressed = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		navBar = (NavBar) findViewById(R.id.navbar);
		navBar.setOnTabClickListener(new NavBar.OnTabClickListener() {
			public void onClick(View view, int oldIndex, int newIndex) {
				onTabClick(oldIndex, newIndex);
			}
		});

		// 将临时目录中的文件删除
		ImageManager.clearTmp();

		moneyTipLayout = findViewById(R.id.moneyTipLayout);
		moneyTipLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Records the dismissal through Global before hiding the banner.
				Global.getInstance().setSwitchData("switch_moneytip", true);
				moneyTipLayout.setVisibility(View.GONE);
			}
		});

		if (savedInstanceState != null) {
			// Passing -1 as oldIndex forces the switch branch, so the saved tab is rebuilt.
			onTabClick(-1, savedInstanceState.getInt("index"));
		} else
			onTabClick(-1, 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("index", currIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		currIndex = savedInstanceState.getInt("index");
	}

	@Override
	public void onDestroy() {
		currFragment = null;
		currIndex = -1;
		if (fragments != null) {
			for (int i = 0; i < fragments.length; i++)
				fragments[i] = null;
		}
		super.onDestroy();
	}

	/**
	 * Indices 0, 1 and 2 map to Home2Fragment, GcFragment and UserFragment; any other index leaves
	 * fragment null and nothing is committed, while equal indices only refresh the current
	 * fragment.
	 */
	private void onTabClick(int oldIndex, int newIndex) {
		// One cached instance per tab, so switching back reuses the earlier fragment.
		if (fragments == null)
			fragments = new BaseFragment[3];

		if (oldIndex == newIndex) {
			if (currFragment != null)
				currFragment.refresh();
		} else {
			BaseFragment fragment = null;
			switch (newIndex) {
			case 0:
				if (fragments[0] == null)
					fragments[0] = new Home2Fragment();
				fragment = fragments[0];
				break;
			case 1:
				if (fragments[1] == null)
					fragments[1] = new GcFragment();
				fragment = fragments[1];
				break;
			case 2:
				if (fragments[2] == null) {
					fragments[2] = new UserFragment();
				}
				fragment = fragments[2];
				break;
			}
			if (fragment != null) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// support-v4 r7 loses the container of a fragment replaced by itself: detach and attach it
				// to rebuild its view.
				if (fragment == currFragment)
					ft.detach(fragment).attach(fragment);
				else
					ft.replace(R.id.fragments, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();

				// Updated only after a commit, so currIndex matches the fragment placed in the
				// container.
				currFragment = fragment;
				currIndex = newIndex;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter intentFilter1 = new IntentFilter("com.talvitia.ycy.broadcast.showTips");
		LocalBroadcastManager.getInstance(this).registerReceiver(showTipsReceiver, intentFilter1);
		IntentFilter intentFilter2 = new IntentFilter("com.talvitia.ycy.broadcast.newVersion");
		LocalBroadcastManager.getInstance(this).registerReceiver(newVersionReceiver, intentFilter2);

		backPressed = 0;
		// With oldIndex -1 the chosen fragment is usually the current one, so this takes the
		// detach/attach path and rebuilds its view on every resume.
		onTabClick(-1, currIndex);
	}

	@Override
	public void onPause() {
		// Paired with the registration in onResume, so broadcasts are handled only while the
		// activity is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(showTipsReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newVersionReceiver);

		super.onPause();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean res = false;
		// Example: the first back event sets backPressed to 1 and is consumed with a toast; the
		// next key event of any kind falls through, clears temporary images and is dispatched.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && backPressed == 0) {
			Toast.makeText(MainActivity.this, "再按一次返回键退出。", Toast.LENGTH_SHORT).show();
			backPressed++;
			res = true;
		} else {
			ImageManager.clearTmp();
			res = super.dispatchKeyEvent(event);
		}
		return res;
	}

	// 接收需要显示的广播
	private BroadcastReceiver showTipsReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Only kind "moneytip" has an effect; other kinds are ignored.
			String kind = bundle.getString("kind");
			if ("moneytip".equals(kind)) {
				moneyTipLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	// 有新版本时显示
	private BroadcastReceiver newVersionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (!versionChecked) {
				// Final so the dialog's click listener can read it later on the UI thread.
				final VersionInfo vi = (VersionInfo) intent.getExtras().get("versioninfo");
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						DialogBox.show(MainActivity.this, "有新版本", vi.getDescription(), new String[] { "下次再说",
								"马上升级" }, new DialogBox.OnClickListener() {
							public void onClick(View v, int buttonIndex) {
								if (buttonIndex == 1) {
									download(vi.getReleaseUrl());
								}
							}
						});
					}
				});
				// Set right after posting the dialog, not on a button press, so a single broadcast
				// is enough to block further dialogs.
				versionChecked = true;
			}
		}
	};

	private void download(String downUrl) {
		// Direct .apk links are downloaded through TalviTiaClient; any other URL opens in
		// BrowserActivity as an upgrade page.
		if (downUrl.endsWith(".apk")) {
			TalviTiaClient.getInstance().downloadApk(downUrl);
			Toast.makeText(MainActivity.this, "新版本已开始下载...", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, BrowserActivity.class);
			intent.putExtra("title", "应用升级");
			intent.putExtra("url", downUrl);
			startActivity(intent);
		}
	}

}
