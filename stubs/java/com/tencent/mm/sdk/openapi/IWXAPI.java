// Stands in for the WeChat SDK's IWXAPI.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean isWXAppInstalled();

	boolean registerApp(String appId);

	/** Hands the request to the WeChat app, which answers by starting the app's wxapi.WXEntryActivity. */
	boolean sendReq(BaseReq req);

	/** Calls onResp when the intent carries the WeChat app's answer (extras RESP_ERRCODE, RESP_ERRSTR). */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
