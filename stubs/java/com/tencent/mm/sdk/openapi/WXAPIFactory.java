// Stands in for the WeChat SDK's WXAPIFactory: talks to the WeChat app when the device has it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Builds an IWXAPI that ignores the app id and the signature check, unlike the real SDK.
 */
public class WXAPIFactory {
	public static final String WX_PACKAGE = "com.tencent.mm";
	public static final String RESP_ERRCODE = "_wxapi_baseresp_errcode";
	public static final String RESP_ERRSTR = "_wxapi_baseresp_errstr";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, true);
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			public boolean registerApp(String appId) {
				return isWXAppInstalled();
			}

			// Passes on only the transaction, not the request's content, and always returns true.
			public boolean sendReq(BaseReq req) {
				context.startActivity(new Intent(Intent.ACTION_SEND).setPackage(WX_PACKAGE)
						.putExtra("transaction", req.transaction).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra(RESP_ERRCODE))
					return false;
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(RESP_ERRCODE, 0);
				resp.errStr = intent.getStringExtra(RESP_ERRSTR);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
