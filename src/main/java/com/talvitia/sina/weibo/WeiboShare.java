/*
 * Builds a Weibo multi-message from a title, description, link and optional thumbnail and hands it
 * to the installed Weibo client through the Weibo share SDK. When the client is missing it only
 * shows a message box and sends nothing.
 */
package com.talvitia.sina.weibo;

import android.app.Activity;
import android.graphics.Bitmap;

import com.talvitia.ycy.controls.MessageBox;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

public class WeiboShare {

	public static void share(Activity activity, String title, String appkey, String desc, String url, Bitmap tubmbBitmap)
	{
		IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, appkey);
		if (mWeiboShareAPI.isWeiboAppInstalled()) {
			mWeiboShareAPI.registerApp();
			
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
	        
			TextObject txtObject = new TextObject();
	        // Title and description are joined with two spaces into one text body, e.g. "News" and
	        // "Read this" become "News  Read this".
	        txtObject.text = title + "  " + desc;
	        txtObject.actionUrl = url;
	        weiboMessage.textObject = txtObject;
	        
	        if (tubmbBitmap!=null)
	        {
	        	ImageObject imgObject = new ImageObject();
	        	imgObject.setImageObject(tubmbBitmap);
	        	imgObject.actionUrl = url;
	        	weiboMessage.imageObject = imgObject;	        	
	        }
	        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
			// The current time in milliseconds, as a decimal string, tags the request as its
			// transaction id.
			request.transaction = String.valueOf(System.currentTimeMillis());
			request.multiMessage = weiboMessage;
			
			mWeiboShareAPI.sendRequest(activity, request);
		} else {
			MessageBox.show(activity, "没有安装新浪微博客户端。");
		}
	}
}
