/*
 * Holds the signed-in user's session in one instance made when the class loads, mirrored in the
 * default shared preferences under keys prefixed "user_". init must run first: it keeps the
 * context that every later write uses and loads the saved values. signIn and signOut rewrite the
 * whole record, while setNickname and updateVipInfo store single fields, each with a synchronous
 * commit.
 */
package com.talvitia.ycy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public class UserContext {
	private static UserContext INSTANCE = new UserContext();
	private static final String PREFS_PREFFIX = "user_";

	private String token;
	private int userId;
	private String nickname;
	private int isVip;
	private String vipEndTime;
	private String lastLogin;
	/**
	 * Set only by init; setNickname, updateVipInfo, signIn and signOut all pass it to
	 * PreferenceManager, so they need init to have run.
	 */
	private Context context;

	public static UserContext getInstance() {
		return INSTANCE;
	}

	public static Resources getAppResources() {
		return MyApplication.getCurrent().getResources();
	}

	public void init(Context ctx) {
		this.context = ctx;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		token = prefs.getString(PREFS_PREFFIX + "token", "");
		userId = prefs.getInt(PREFS_PREFFIX + "userId", 0);
		nickname = prefs.getString(PREFS_PREFFIX + "nickname", "");
		isVip = prefs.getInt(PREFS_PREFFIX + "isVip", 0);
		// For these two fields the default is the field's current value, which is null at first
		// init, so a missing key leaves them null rather than "".
		vipEndTime = prefs.getString(PREFS_PREFFIX + "vipEndTime", vipEndTime);
		lastLogin = prefs.getString(PREFS_PREFFIX + "lastLogin", lastLogin);
	}

	public boolean isLogged() {
		// Logged in means a non-empty token; signOut stores "", so the logged-out state survives a
		// restart.
		return (token != null) && (!token.equals(""));
	}

	public int getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_PREFFIX + "nickname", nickname);
		editor.commit();
	}

	public boolean isVip() {
		// Only the value 1 counts as VIP; 0 and any other number read as false.
		return isVip == 1 ? true : false;
	}

	public String getVipEndTime() {
		return vipEndTime;
	}

	public String getLastLogin() {
		return lastLogin;
	}

	public void updateVipInfo(int isVip, String vipEndTime) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREFS_PREFFIX + "isVip", isVip);
		editor.putString(PREFS_PREFFIX + "vipEndTime", vipEndTime);
		editor.commit();

		this.isVip = isVip;
		this.vipEndTime = vipEndTime;
	}

	// 登录
	public void signIn(String token, int userId, String nickname, int isVip,
			String vipEndTime, String mobile) {
		this.token = token;
		this.userId = userId;
		this.nickname = nickname;
		this.isVip = isVip;
		this.vipEndTime = vipEndTime;
		// The mobile argument is kept as lastLogin.
		this.lastLogin = mobile;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_PREFFIX + "token", token);
		editor.putInt(PREFS_PREFFIX + "userId", userId);
		editor.putString(PREFS_PREFFIX + "nickname", nickname);
		editor.putInt(PREFS_PREFFIX + "isVip", isVip);
		editor.putString(PREFS_PREFFIX + "vipEndTime", vipEndTime);
		editor.putString(PREFS_PREFFIX + "lastLogin", lastLogin);
		editor.commit();
	}

	// 退出
	public void signOut() {
		// Clears the session fields and their stored copies, but leaves lastLogin in memory and in
		// preferences, so getLastLogin still returns the last mobile after sign-out.
		token = "";
		userId = 0;
		nickname = "";
		isVip = 0;
		vipEndTime = "";

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_PREFFIX + "token", token);
		editor.putInt(PREFS_PREFFIX + "userId", userId);
		editor.putString(PREFS_PREFFIX + "nickname", nickname);
		editor.putInt(PREFS_PREFFIX + "isVip", isVip);
		editor.putString(PREFS_PREFFIX + "vipEndTime", vipEndTime);
		editor.commit();
	}
}
