/*
 * Starts the app: onCreate keeps the instance in a static field for getCurrent, starts the
 * TalviTiaClient service and initialises Global and UserContext, and the registration callback
 * passes the returned config to Global. It also handles push notifications, crashes and
 * social-network events, opening activities for notifications and passing register and share
 * events to the client. A guide-shown flag sits in the default shared preferences, keyed by the
 * version name, so each new version reads it as unset.
 */
package com.talvitia.ycy;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.baidu.frontia.FrontiaApplication;
import com.talvitia.CrashHandler;
import com.talvitia.TalviTiaClient;
import com.talvitia.OnPushListener;
import com.talvitia.OnSnsListener;
import com.talvitia.ycy.activity.BrowserActivity;
import com.talvitia.ycy.activity.MainActivity;

import java.util.Map;

import org.json.JSONObject;

public class MyApplication extends FrontiaApplication implements
		OnPushListener, CrashHandler.OnCrashListener, OnSnsListener {

	/**
	 * Set in onCreate; until then getCurrent returns null and getAppResources throws
	 * NullPointerException.
	 */
	private static MyApplication mcontext;

	private TalviTiaClient.OnRegisterListener registerListener = new TalviTiaClient.OnRegisterListener() {
		@Override
		public void onComplete(int clientId, Object config) {
			// The config is cast to JSONObject, so any other type throws ClassCastException.
			Global.getInstance().setConfig((JSONObject) config);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned before the init calls below, so getCurrent is already non-null while they run.
		mcontext = this;
		// 初始化服务
		TalviTiaClient.getInstance().init(this.getApplicationContext(),
				System.getProperty("talvitia.server", "203.0.113.10:1081"), "YOUR_APP_ID", "YOUR_APP_KEY", registerListener);
		Global.getInstance().init(this);

		UserContext.getInstance().init(this);
	}

	// 崩溃处理
	@Override
	public boolean onException(Thread t, Throwable e) {
		// Opens MainActivity in a new task and then kills the current process.
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

		android.os.Process.killProcess(android.os.Process.myPid());
		return true;
	}

	@Override
	public void onNotification(Map<String, String> dataMap) {
		String action = null;
		Class<?> clazz = null;
		Bundle bundle = null;

		// When a payload has both keys, "data" wins over "url".
		if (dataMap.containsKey("data")) {
			action = dataMap.get("data");
			String[] adata = action.split("#");
			switch (adata.length) {
			case 1:
				break;
			case 3:
				break;
			case 6:
				break;
			}

		} else if (dataMap.containsKey("url")) {
			action = dataMap.get("url");
			clazz = BrowserActivity.class;

			bundle = new Bundle();
			bundle.putString("from", "notification");
			bundle.putString("url", action);
		}

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The activity falls back to MainActivity unless both a target class and extras were set,
		// and only the "url" branch sets them.
		if (null != clazz && bundle != null) {
			intent.setClass(this, clazz);
			intent.putExtras(bundle);
		} else {
			intent.setClass(this, MainActivity.class);
		}
		startActivity(intent);
	}

	@Override
	public void onSnsRegister(String kind, String openId, String userId) {
		TalviTiaClient.getInstance().snsRegister(kind, openId, userId);
	}

	@Override
	public void onSnsShared(String kind, String data, String userId,
			int status) {
		TalviTiaClient.getInstance()
				.snsShared(kind, data, userId, status);
	}

	public boolean isGuideShowed() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Keyed by the current version name, so after an upgrade this reads false again.
		return sp.getBoolean(TalviTiaClient.getInstance().getVersionName(),
				false);
	}

	public void setGuideShowed() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(TalviTiaClient.getInstance().getVersionName(), true);
		// commit writes synchronously, so the flag is stored before the method returns.
		editor.commit();
	}

	public static MyApplication getCurrent() {
		return mcontext;
	}

	public static Resources getAppResources() {
		return mcontext.getResources();
	}
}
