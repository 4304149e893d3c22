/*
 * Keeps one process-wide client that identifies this install to a remote apprequest endpoint and
 * sends it registration, version checks, push and social-network events, info and error reports,
 * and crash reports. init must run first: it sets the server, app id and key, a persisted device
 * id and the app, system and display fields, then registers and installs a CrashHandler. Every
 * request URL is built by buildRequestUrl, which appends appid and devid and an MD5 chknum keyed
 * with the app key. Replies are JSON where ErrCode 0 means success.
 */
package com.talvitia;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.talvitia.http.HttpRequest;
import com.talvitia.utils.MD5Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TalviTiaClient {
	/**
	 * Created at class load, so getInstance is never null, but its fields stay null or 0 until
	 * init runs.
	 */
	private static TalviTiaClient INSTANCE = new TalviTiaClient();
	private static final String TAG = "TalviTia";
	private String mAppId;
	private String mAppKey;
	private String mServer;
	private String mDeviceId;
	/**
	 * Set with mConfig only by a successful registerClient reply; Config keeps whatever JSON type
	 * the server sends.
	 */
	private int mClientId;
	private Object mConfig;
	private int mVersionCode;
	private String mVersionName;
	private String mSysVersion;
	private String mSysModel;
	private String mDisplay;
	private Context mContext;
	
	private CrashHandler mCrashHandler;
	
	public static TalviTiaClient getInstance(){
		return INSTANCE;
	}
	
	private TalviTiaClient(){
		
	}
	
	public void init(Context context, String host, String appId, String appKey, OnRegisterListener listener){
		mContext = context;
		// The host is placed between the http scheme and the /apprequest path, so it may carry a
		// port.
		mServer = String.format("http://%s/apprequest", host);
		mAppId = appId;
		mAppKey = appKey;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		mDeviceId = pref.getString("talvitiaDeviceId", "");
		if(mDeviceId.equals("")){//没有deviceid，需要登记
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Stored, so later launches reuse the same MD5 of ANDROID_ID.
			mDeviceId = MD5Util.getMD5String(androidId);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("talvitiaDeviceId", mDeviceId);
			editor.commit();
		}
		// If the package lookup throws, the version, system and display fields keep their defaults
		// (0 or null) and registration sends those.
		try {
			String pkName = context.getPackageName();
		    PackageInfo pi = context.getPackageManager().getPackageInfo(pkName, 0);
		    mVersionCode = pi.versionCode;
		    mVersionName = pi.versionName;
		    mSysVersion = Build.VERSION.RELEASE;
		    mSysModel = Build.PRODUCT + "," + Build.MODEL;
		    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
	        DisplayMetrics metrics = new DisplayMetrics();   
	        Display display = wm.getDefaultDisplay();   
	        display.getMetrics(metrics);  
	        // Height comes first: a portrait screen 1080 wide and 1920 tall gives "1920x1080,"
	        // then Build.DISPLAY.
	        mDisplay = metrics.heightPixels + "x" + metrics.widthPixels + "," + Build.DISPLAY;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Must follow the field setup above, since its parameters are read from those fields.
		registerClient(listener);
		mCrashHandler = new CrashHandler();
		mCrashHandler.init(context);
	}
	
	public String getAppId(){
		return mAppId;
	}
	
	public String getServer(){ return mServer; }
	
	public String getDeviceId(){
		return mDeviceId;
	}
	
	public int getClientId(){
		return mClientId;
	}
	
	public Object getConfig(){
		return mConfig;
	}
	
	public int getVersionCode() {
		return mVersionCode;
	}
	
	public String getVersionName() {
		return mVersionName;
	}

	public String getSysVersion() {
		return mSysVersion;
	}

	public String getSysModel() {
		return mSysModel;
	}
	
	public String getDisplay() {
		return mDisplay;
	}

	/**
	 * Only a reply with ErrCode 0 updates mClientId and mConfig and calls the listener; other
	 * codes, bad JSON and transport errors are just printed.
	 */
	public void registerClient(final OnRegisterListener listener){
		Map<String, String> params = new HashMap<String, String>();
		params.put("platform", "android");
		params.put("appv", "" + mVersionCode);
		params.put("sysv", mSysVersion);
		params.put("sysm", mSysModel);
		params.put("disp", mDisplay);
		String url = buildRequestUrl("_n=registerclient");
		Log.i(TAG, url);
		final HttpRequest request = new HttpRequest();
		request.asyncExecute(url, params, new HttpRequest.OnRequestListener(){
			
			@Override
			public void onComplete(int method) {
				String response = request.getResponse();
				try {
					JSONObject json = new JSONObject(response);
					int errcode = json.getInt("ErrCode");
					if(errcode==0){
						mClientId = json.getInt("ClientId");
						mConfig = json.get("Config");
						if(listener!=null){
							listener.onComplete(mClientId, mConfig);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onException(Exception ex) {
				ex.printStackTrace();
			}
		});
	}
	
	/**
	 * The listener fires whenever ErrCode is 0, with no comparison to the installed version; a
	 * missing Version, Description or ReleaseUrl throws inside the try, so no callback happens.
	 */
	public void checkVersion(final OnVersionListener listener){
		String url = buildRequestUrl("_n=checkversion");
		Log.i(TAG, url);
		final HttpRequest request = new HttpRequest();
		request.asyncExecute(url, new HttpRequest.OnRequestListener(){
			@Override
			public void onComplete(int method) {
				String response = request.getResponse();
				try {
					JSONObject json = new JSONObject(response);
					int errcode = json.getInt("ErrCode");
					if(errcode==0){
						VersionInfo vi = new VersionInfo();
						vi.setVersion(json.getString("Version"));
						vi.setDescription(json.getString("Description"));
						vi.setReleaseUrl(json.getString("ReleaseUrl"));
						if(listener!=null){
							listener.onNewVersion(vi);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onException(Exception ex) {
				ex.printStackTrace();
			}
		});
	}
	
	/**
	 * Runs on the crashing thread via CrashHandler. The helper prepares a Looper because a Toast
	 * needs one, sends the report synchronously, then loops so the toast can show. The 3-second
	 * sleep gives both time before CrashHandler continues; an interrupt only ends the wait early.
	 */
	public void reportCrash(Thread t, final Throwable ex){
		Thread thread = new Thread(){
			public void run() {
				Looper.prepare();  
		        Toast.makeText(mContext, "很抱歉，程序出现异常，即将退出。", Toast.LENGTH_LONG).show();
		        reportError(ex, false);
		        Looper.loop();  
			};
		};
		thread.start();
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
	}
	
	public void savePushData(Map<String, String> data){
		String url = buildRequestUrl("_n=savepushdata");
		Log.i(TAG, url);
		final HttpRequest request = new HttpRequest();
		// A null listener means nothing here reads the reply.
		request.asyncExecute(url, data, null);
	}
	
	public void notificationPushed(Map<String, String> data){
		String url = buildRequestUrl("_n=updatenotification");
		Log.i(TAG, url);
		final HttpRequest request = new HttpRequest();
		request.asyncExecute(url, data, null);
	}
	
	public void snsRegister(String kind, String openid, String userId){
		// openid and userId are Uri.encode'd but kind goes in as is, so it must already be
		// URL-safe.
		String url = buildRequestUrl(String.format("_n=snsregister&kind=%s&openid=%s&userid=%s", kind, Uri.encode(openid), Uri.encode(userId)));
		Log.i(TAG, url);
		final HttpRequest request = new HttpRequest();
		request.asyncExecute(url, null);
	}
	
	public void snsShared(String kind, String data, String userId, int status){
		String url = buildRequestUrl(String.format("_n=snsshared&kind=%s&data=%s&userid=%s&status=%d", kind, Uri.encode(data), Uri.encode(userId), status));
		Log.i(TAG, url);
		final HttpRequest request = new HttpRequest();
		request.asyncExecute(url, null);
	}
	
	@SuppressLint("NewApi")
	public void downloadApk(String downloadUrl){
		DownloadManager downManager= (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri=Uri.parse(downloadUrl);
		DownloadManager.Request request=new DownloadManager.Request(uri);
		// The file name is the text after the last '/', so a URL ending in /app-2.apk saves
		// app-2.apk in the public Downloads directory.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadUrl.substring(downloadUrl.lastIndexOf("/")+1));
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setMimeType("application/vnd.android.package-archive");
		request.allowScanningByMediaScanner();
		request.setVisibleInDownloadsUi(true);
		long downid = downManager.enqueue(request);
		// Overwrites any earlier id kept under "downid".
		SharedPreferences sp = mContext.getSharedPreferences("download", Context.MODE_PRIVATE);
		sp.edit().putLong("downid", downid).commit();
	}
	
	// Over the query as decoded, as the server reads it: a value the caller encoded signs as it was typed.
	private String getChecknum(String query){
		// The key is joined last, so query q hashes decoded q + "&" + appKey; the key itself never
		// appears in the URL.
		String str = String.format("%s&%s", Uri.decode(query), mAppKey);
		return MD5Util.getMD5String(str);
	}
	
	public String buildRequestUrl(String query){
		// appid and devid are added before signing so chknum covers them: "_n=checkversion"
		// becomes server?_n=checkversion&appid=A&devid=D&chknum=MD5 of that query plus "&" and the
		// key.
		query = String.format("%s&appid=%s&devid=%s", query, mAppId, mDeviceId);
		return String.format("%s?%s&chknum=%s", mServer, query, getChecknum(query));
	}
	
	public void reportError(Throwable ex){
		reportError(ex, true);
	}
	
	public void reportInfo(String text){
		// Failures are only logged, never thrown to the caller.
		try {
			String url = buildRequestUrl("_n=reportinfo");
			Log.i(TAG, url);
			Map<String, String> data = new HashMap<String, String>();
			data.put("info", text);
			HttpRequest request = new HttpRequest();
			request.asyncExecute(url, data, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Prints the trace, then each getCause in turn, and sends the text as "error". With async
	 * false the send runs on the calling thread, which reportCrash relies on before the process
	 * goes on to exit.
	 */
	private void reportError(Throwable ex, boolean async){
		try {
			Writer writer = new StringWriter();
	        PrintWriter printWriter = new PrintWriter(writer);
	        ex.printStackTrace(printWriter);
	        Throwable cause = ex.getCause();  
	        while (cause != null) {  
	            cause.printStackTrace(printWriter);
	            cause = cause.getCause();  
	        }  
	        printWriter.close();
	        String error = writer.toString();
	        String url = buildRequestUrl("_n=reporterror");
			Log.i(TAG, url);
			Map<String, String> data = new HashMap<String, String>();
			data.put("error", error);
			HttpRequest request = new HttpRequest();
			if(async){
				request.asyncExecute(url, data, null);
			}else{
				request.execute(url, data);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	public interface OnRegisterListener{
		public void onComplete(int clientId, Object config);
	}
	
	public interface OnVersionListener{
		public void onNewVersion(VersionInfo version);
	}
}
