// Stands in for the QQ SDK's Tencent: shares through the QQ app when the device has it.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";

	/** The listener of the share that QQ is answering. */
	static IUiListener listener;

	/**
	 * Ignores appId, unlike the QQ SDK.
	 */
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** Without the QQ app, the listener gets onError; with it, AnswerActivity starts QQ and hands its answer to the listener. */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		try {
			activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			listener.onError(new UiError("没有安装QQ客户端。"));
			return;
		}
		Tencent.listener = listener;
		activity.startActivity(new Intent(activity, AnswerActivity.class).putExtras(params));
	}
}
