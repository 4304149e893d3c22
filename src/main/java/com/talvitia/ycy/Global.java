package com.talvitia.ycy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.talvitia.TalviTiaClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * App-wide state: the server's config, window size, folders, network state and the settings kept
 * in SharedPreferences. Image and share URLs are built on the server the app talks to.
 */
public class Global {
	private static Global INSTANCE = new Global();

	private Context context;
	private SharedPreferences prefs;
	private JSONObject config;
	private int windowWidth;
	private int windowHeight;
	private String cacheDir;
	private String tmpDir;
	private String dataDir;
	private String baseUrl;

	public static Global getInstance() {
		return INSTANCE;
	}

	/**
	 * Must run before the other methods, which read the fields set here.
	 */
	public void init(Context ctx) {
		context = ctx;
		prefs = ctx.getSharedPreferences("global", Context.MODE_PRIVATE);
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		windowWidth = metrics.widthPixels;
		windowHeight = metrics.heightPixels;
		// Cache and tmp are relative: callers put them under external storage. Data is absolute,
		// because ImageManager opens it as it is (ImageLoader still takes it as relative).
		String root = "/" + ctx.getPackageName() + "/";
		cacheDir = root + "cache/";
		tmpDir = root + "tmp/";
		dataDir = Environment.getExternalStorageDirectory() + root + "data/";
		// "http://HOST/apprequest" gives "http://HOST/"
		String server = TalviTiaClient.getInstance().getServer();
		// A server string with no '/' leaves baseUrl empty.
		baseUrl = server.substring(0, server.lastIndexOf('/') + 1);
		// Every connectivity change is passed on as the app's networkChanged broadcast. The
		// receiver is never unregistered, so init must run only once or each change is sent twice.
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				c.sendBroadcast(new Intent("com.talvitia.ycy.broadcast.networkChanged"));
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void setConfig(JSONObject config) {
		this.config = config;
	}

	public int getWindowWidth() {
		return windowWidth;
	}

	public int getWindowHeight() {
		return windowHeight;
	}

	public String getCacheDir() {
		return cacheDir;
	}

	public String getTmpDir() {
		return tmpDir;
	}

	public String getDataDir() {
		return dataDir;
	}

	public boolean networkIsOK() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isGuideShowed() {
		// The guide flag lives in MyApplication, not in these prefs.
		return MyApplication.getCurrent().isGuideShowed();
	}

	public void setGuideShowed() {
		MyApplication.getCurrent().setGuideShowed();
	}

	public boolean getSwitchData(String key) {
		// A switch that was never set reads as off.
		return prefs.getBoolean(key, false);
	}

	public void setSwitchData(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public boolean toggleSwitchData(String key) {
		boolean value = !getSwitchData(key);
		setSwitchData(key, value);
		return value;
	}

	/**
	 * Local paths of the downloaded welcome images, or null when there are none.
	 */
	public String[] getWelcomeImages() {
		String images = prefs.getString("welcomeImages", "");
		// An empty string means none, because "".split would give one empty path.
		return images.length() == 0 ? null : images.split("\n");
	}

	public void setWelcomeImages(ArrayList<String> images) {
		// Paths are joined by newlines, so a path must not contain a newline.
		prefs.edit().putString("welcomeImages", TextUtils.join("\n", images)).commit();
	}

	/**
	 * Returns a copy, which the caller may change.
	 */
	public Set<String> getHistorySearch() {
		// The set from getStringSet must not be changed in place, so addSearchWord edits this copy
		// and writes it back.
		return new HashSet<String>(prefs.getStringSet("history", new HashSet<String>()));
	}

	public void addSearchWord(String word) {
		Set<String> history = getHistorySearch();
		// Being a set, a repeated word is kept once and the search order is not kept.
		history.add(word);
		prefs.edit().putStringSet("history", history).commit();
	}

	public void clearHistorySearch() {
		prefs.edit().remove("history").commit();
	}

	/**
	 * Keeps the user's last vote on a pack: 1 zan, -1 cai.
	 */
	public void addEmotionLike(int packId, int like) {
		// A new vote replaces the old one. A pack never voted on reads 0, which is neither zan nor
		// cai.
		prefs.edit().putInt("like_" + packId, like).commit();
	}

	public boolean emotionIsZan(int packId) {
		return prefs.getInt("like_" + packId, 0) == 1;
	}

	public boolean emotionIsCai(int packId) {
		return prefs.getInt("like_" + packId, 0) == -1;
	}

	public String getImageUrl(String url) {
		// A URL starting with "http" (https included) is used as is. Anything else is a path under
		// img/, e.g. "a/b.gif" becomes baseUrl + "img/a/b.gif".
		return url.startsWith("http") ? url : baseUrl + "img/" + url;
	}

	/**
	 * A still PNG of the first frame of a GIF.
	 */
	public String getGifThumbUrl(String url) {
		// url is relative here: "x.gif" gives baseUrl + "thumb/x.gif.png".
		return baseUrl + "thumb/" + url + ".png";
	}

	public String getBannerImageUrl(int bannerId, int width, int height) {
		// For example, banner 7 at 640x200 gives baseUrl + "banner/7_640x200.jpg".
		return baseUrl + "banner/" + bannerId + "_" + width + "x" + height + ".jpg";
	}

	public String getSmallAvatarUrl() {
		// Uses the current user's id, so the URL changes with the signed-in user.
		return baseUrl + "avatar/" + UserContext.getInstance().getUserId() + "_s.jpg";
	}

	public String getBigAvatarUrl() {
		return baseUrl + "avatar/" + UserContext.getInstance().getUserId() + "_b.jpg";
	}

	/**
	 * Share page of a user content; channel 1 WeChat, 2 Weibo, 3 QQ.
	 */
	public String getContentShareUrl(int channel, int id) {
		return baseUrl + "share/c/" + channel + "/" + id + ".html";
	}

	/**
	 * Share page of a game image.
	 */
	public String getGameShareUrl(int channel, int id) {
		return baseUrl + "share/g/" + channel + "/" + id + ".html";
	}
}
