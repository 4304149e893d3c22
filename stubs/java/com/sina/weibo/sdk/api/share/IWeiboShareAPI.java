// Stands in for the Weibo share SDK's IWeiboShareAPI.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {
	boolean isWeiboAppInstalled();

	void registerApp();

	/** Hands the post to the Weibo app, which answers with a new intent to the activity. */
	boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);

	/** Calls onResponse when the intent carries the Weibo app's answer (extra RESP_ERRCODE). */
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response);
}
