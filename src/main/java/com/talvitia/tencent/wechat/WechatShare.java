/*
 * Shares a web page, an image or an emoji file to WeChat, either to a chat or to the timeline.
 * Each method follows the same steps: it creates and registers the API for the app id and builds a
 * WXMediaMessage with a PNG thumbnail scaled to THUMB_SIZE. It then wraps the message in a
 * SendMessageToWX.Req, records the share kind and the caller's shareData in the private "sns"
 * preferences, and sends. The preferences are written synchronously with commit before sendReq.
 * When WeChat is not installed, each method only shows a message box.
 */
package com.talvitia.tencent.wechat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.talvitia.utils.BitmapUtil;
import com.talvitia.ycy.controls.MessageBox;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXEmojiObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WechatShare {
	/**
	 * Thumbnail width and height in pixels; the source is stretched to a 120 by 120 square
	 * whatever its aspect ratio.
	 */
	static private int THUMB_SIZE = 120;
	
	public static void shareWebpage(Activity activity, String appid, int friendOrFriends, String title, 
			String desc, String url, Bitmap tubmbBitmap, String shareData)
	{
		IWXAPI api = WXAPIFactory.createWXAPI(activity, appid);
		if (api.isWXAppInstalled()){
			api.registerApp(appid);
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = desc;
			
			// The thumbnail is optional here; without it the message carries only the title,
			// description and link.
			if (tubmbBitmap!=null)
			{
					Bitmap thumbBmp = Bitmap.createScaledBitmap(tubmbBitmap, THUMB_SIZE, THUMB_SIZE, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 90 does not change the output.
			thumbBmp.compress(Bitmap.CompressFormat.PNG, 90, baos);
			msg.thumbData = baos.toByteArray();
			msg.setThumbImage(thumbBmp);
			}
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// 0 selects a one-to-one chat session; any other value posts to the timeline.
			req.scene = friendOrFriends ==0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

			SharedPreferences ycySns = activity.getSharedPreferences("sns", Activity.MODE_PRIVATE);
			SharedPreferences.Editor ycySnsEditor = ycySns.edit();
			// The stored kind mirrors the scene, "wechat" for 0 and "wxfriends" otherwise, and
			// replaces whatever the previous share left.
			ycySnsEditor.putString("kind", friendOrFriends==0?"wechat":"wxfriends");
			ycySnsEditor.putString("shareData", shareData);
			ycySnsEditor.commit();
			
			api.sendReq(req);
		} else {
			MessageBox.show(activity, "没有安装微信客户端。");
		}
	}
	
	public static void shareImage(Activity activity, String appid,  int friendOrFriends, Bitmap bitmap, String shareData)
	{
		IWXAPI api = WXAPIFactory.createWXAPI(activity, appid);
		if (api.isWXAppInstalled()){
			api.registerApp(appid);
			// bitmap must be non-null here, because it is both the shared image and the source of
			// the thumbnail.
			WXImageObject imgObj = new WXImageObject(bitmap);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;

			Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			thumbBmp.compress(Bitmap.CompressFormat.PNG, 90, baos);
			msg.thumbData = baos.toByteArray();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = friendOrFriends ==0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

			SharedPreferences ycySns = activity.getSharedPreferences("sns", Activity.MODE_PRIVATE);
			SharedPreferences.Editor ycySnsEditor = ycySns.edit();
			ycySnsEditor.putString("kind", friendOrFriends==0?"wechat":"wxfriends");
			ycySnsEditor.putString("shareData", shareData);
			ycySnsEditor.commit();
			
			api.sendReq(req);
		} else {
			MessageBox.show(activity, "没有安装微信客户端。");
		}
	}
	
	public static void shareEmoji(Activity activity, String appid, int friendOrFriends, String title, String desc, String emojiFile, String shareData)
	{
		IWXAPI api = WXAPIFactory.createWXAPI(activity, appid);
		if (api.isWXAppInstalled()){
			api.registerApp(appid);

			WXEmojiObject emoObj = new WXEmojiObject();
			emoObj.emojiPath = emojiFile;

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = emoObj;

			msg.title = title;
			msg.description = desc;

			// The thumbnail is decoded from the same emoji file, so emojiFile must name an
			// existing, decodable image; getBitmapFromFile yields null when the file is missing or
			// unreadable.
			Bitmap bmp = BitmapUtil.getBitmapFromFile(emojiFile);
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
			msg.thumbData = baos.toByteArray();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message=msg;
			req.scene = friendOrFriends ==0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

			SharedPreferences ycySns = activity.getSharedPreferences("sns", Activity.MODE_PRIVATE);
			SharedPreferences.Editor ycySnsEditor = ycySns.edit();
			ycySnsEditor.putString("kind", friendOrFriends==0?"wechat":"wxfriends");
			ycySnsEditor.putString("shareData", shareData);
			ycySnsEditor.commit();
			
			api.sendReq(req);
		} else {
			MessageBox.show(activity, "没有安装微信客户端。");
		}
	}
}
