// Stands in for the Weibo share SDK's WeiboShareSDK: talks to the Weibo app when the device has it.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WeiboShareSDK {
	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	public static final String RESP_ERRCODE = "_weibo_resp_errcode";

	public static IWeiboShareAPI createWeiboAPI(final Context context, String appKey) {
		return new IWeiboShareAPI() {
			public boolean isWeiboAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			// Does nothing, unlike the SDK, which registers the app with the Weibo app.
			public void registerApp() {
			}

			// Passes only the text, as a plain ACTION_SEND; the picture and the transaction are
			// dropped.
			public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
				activity.startActivity(new Intent(Intent.ACTION_SEND).setPackage(WEIBO_PACKAGE).setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, request.multiMessage.textObject.text));
				return true;
			}

			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
				if (!intent.hasExtra(RESP_ERRCODE))
					return false;
				BaseResponse resp = new BaseResponse();
				resp.errCode = intent.getIntExtra(RESP_ERRCODE, com.sina.weibo.sdk.constant.WBConstants.ErrorCode.ERR_FAIL);
				response.onResponse(resp);
				return true;
			}
		};
	}
}
