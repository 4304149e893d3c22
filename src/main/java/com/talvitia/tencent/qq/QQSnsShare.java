/*
 * Shares a web page or a local image to QQ through the Tencent SDK by packing share fields into a
 * Bundle and passing it to shareToQQ with a callback. The friendOrZone flag picks the bundle
 * shape: 0 sends a single image path and reports "qqfriend", while any other value sends the whole
 * image list and reports "qqzone". Success reaches the caller's OnShareListener, errors are only
 * logged, and cancels are ignored.
 */
package com.talvitia.tencent.qq;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.talvitia.ycy.utils.ShareUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QQSnsShare {

	public static void shareWebpage(Activity activity, String appid, String appname, int friendOrZone, 
			String title, String desc, String url, ArrayList<String> images, String shareData, 
			final ShareUtil.OnShareListener listener){
		
        Tencent mTencent = Tencent.createInstance(appid, activity);  
        Bundle bundle = new Bundle();  
        // Both branches set the same keys. With 0, only the first image path is stored, as a
        // string, so images must hold at least one entry; other values store the full list.
        if (friendOrZone==0)
        {
        	bundle.putInt("req_type", 1);  
        	bundle.putString("title", title);
        	bundle.putString("summary", desc);
        	bundle.putString("targetUrl", url);
        	bundle.putString("imageLocalUrl",images.get(0));
        	bundle.putString("appName", appname);
        }else{
        	bundle.putInt("req_type", 1);  
			bundle.putString("title", title);  
			bundle.putString("summary", desc);  
			bundle.putStringArrayList("imageLocalUrl",images);
			bundle.putString("appName",appname);  
			bundle.putString("targetUrl", url);
        }
        
        
        IUiListener listener_call = new IUiListener() {

			@Override
			public void onCancel() {
				
			}

			@Override
			public void onComplete(Object response) {
				if(null != listener){
					// friendOrZone is read here after shareWebpage has returned, which works
					// because the effectively final parameter is captured by the anonymous
					// listener.
					listener.onComplete(friendOrZone==0?"qqfriend":"qqzone", response);
				}
			}

			@Override
			public void onError(UiError e) {
	            Log.i("share", e.errorMessage);  
			}
		};
        mTencent.shareToQQ(activity, bundle, listener_call);
	}
	
	
	public static void shareImage(Activity activity, String appid, String appname, int friendOrZone, 
			String url, String shareData,
			final ShareUtil.OnShareListener listener)
	{
        
        Tencent mTencent = Tencent.createInstance(appid, activity);  
        Bundle bundle = new Bundle();  
        if (friendOrZone==0)
        {
        	// Image shares use request type 5 with an empty title and summary, and url is the
        	// local image path.
        	bundle.putInt("req_type", 5);
        	bundle.putString("title", "");
        	bundle.putString("summary", "");
        	bundle.putString("imageLocalUrl",url);
        	bundle.putString("appName", appname);
        	
        	IUiListener listener_call = new IUiListener() {

    			public void onCancel() {
    				
    			}

    			public void onComplete(Object response) {
    				if(null != listener){
    					listener.onComplete("qqfriend", response);
    				}
    			}

    			public void onError(UiError e) {
    	            Log.i("share", e.errorMessage);
    			}
    		};
            mTencent.shareToQQ(activity, bundle, listener_call);
        }
       
	}
}
