/*
 * Sends a share to the WeChat, Weibo or QQ helper classes according to the kind string, with fixed
 * title, description and name texts. For WeChat and QQ friend shares, the call depends on the
 * image URL and on login state from UserContext. A local .gif goes out as an emoji, a logged-in
 * user shares the image itself, and others share a web page carrying the bitmap or image URL.
 * Unknown kinds do nothing, and the listener is passed only to the QQ calls.
 */
package com.talvitia.ycy.utils;

import android.app.Activity;
import android.graphics.Bitmap;

import com.talvitia.sina.weibo.WeiboShare;
import com.talvitia.tencent.qq.QQSnsShare;
import com.talvitia.tencent.wechat.WechatShare;
import com.talvitia.ycy.UserContext;

import java.util.ArrayList;

public class ShareUtil {
	
	public static void share(Activity activity,String kind, String shareData, 
			String imageUrl, Bitmap bitmap, String shareUrl){
		// Same as the full overload, with no listener.
		share(activity, kind, shareData, imageUrl, bitmap, shareUrl, null);
	}
	
	public static void share(Activity activity,String kind, String shareData, 
			String imageUrl, Bitmap bitmap, String shareUrl, OnShareListener listener){
		
		String title = "美漫秀";
		String description = "动漫表情秀";
		String name = "美漫秀";
		
	    if("wechat".equals(kind)){
	    	 if(imageUrl.endsWith(".gif") && !imageUrl.startsWith("http://")){
	    		 // The int argument is 0 here and 1 in the wxfriend branch, which is the only
	    		 // difference between the two branches.
	    		 WechatShare.shareEmoji(activity, "YOUR_WECHAT_APP_ID", 0, title, description, imageUrl, shareData);
	    	 }else{
	    		 if(UserContext.getInstance().isLogged())
	    		 		WechatShare.shareImage(activity, "YOUR_WECHAT_APP_ID", 0, bitmap, shareData);
	    		 else 
	    			WechatShare.shareWebpage(activity, "YOUR_WECHAT_APP_ID", 0, title, description, shareUrl, bitmap, shareData);
	    	 }
	     }
			  
	    // This is a plain if rather than else-if, but kind cannot equal two literals, so at most
	    // one branch runs.
	    if("wxfriend".equals(kind)){
	    	   if(imageUrl.endsWith(".gif") && !imageUrl.startsWith("http://")){
	       		 WechatShare.shareEmoji(activity, "YOUR_WECHAT_APP_ID", 1, title, description, imageUrl, shareData);
	       	 }else{
	       		 if(UserContext.getInstance().isLogged())
	       				WechatShare.shareImage(activity, "YOUR_WECHAT_APP_ID", 1, bitmap, shareData);
	       		else 
	        				WechatShare.shareWebpage(activity, "YOUR_WECHAT_APP_ID", 1, title, description, shareUrl, bitmap, shareData);
	       	 }
	    }else if("sinaweibo".equals(kind)){
			WeiboShare.share(activity, title, "YOUR_WEIBO_APP_KEY", description, shareUrl, bitmap);
		}else if("qqfriend".equals(kind)){
			// When logged in, imageUrl is passed as the image itself; otherwise it is wrapped in a
			// one-element list for the web page share.
			if(UserContext.getInstance().isLogged())
					QQSnsShare.shareImage(activity, "YOUR_QQ_APP_ID", name, 0, imageUrl, shareData, listener);
			else{
				ArrayList<String> imageUrls = new ArrayList<String>();
				imageUrls.add(imageUrl);				
				QQSnsShare.shareWebpage(activity, "YOUR_QQ_APP_ID", name, 0, title, description, shareUrl, imageUrls, shareData,listener);
			}
		}else if("qqzone".equals(kind)){
			// qqzone always shares a web page with int argument 1, whatever the login state.
			ArrayList<String> imageUrls = new ArrayList<String>();
			imageUrls.add(imageUrl);
			QQSnsShare.shareWebpage(activity, "YOUR_QQ_APP_ID", name, 1, title, description, shareUrl, imageUrls, shareData,listener);
		}
	}
	
	/**
	 * emotionFile is passed straight to the helper; only wechat (int argument 0) and qqfriend are
	 * handled, and other kinds are ignored.
	 */
	public static void shareEmotion(Activity activity, String kind, String shareData,  String emotionFile,  OnShareListener listener){
		String title = "美漫秀";
		String description = "动漫表情秀";
		String name = "美漫秀";
		
	    if("wechat".equals(kind)){
	    		WechatShare.shareEmoji(activity, "YOUR_WECHAT_APP_ID", 0, title, description, emotionFile, shareData);
	    }else if("qqfriend".equals(kind)){
	      QQSnsShare.shareImage(activity, "YOUR_QQ_APP_ID", name, 0, emotionFile, shareData,listener);
	    }
		
	}
	
	
	/**
	 * Passed here only to the QQ share calls.
	 */
	public interface OnShareListener{
		public void onComplete(String provider, Object data);
	}
}
