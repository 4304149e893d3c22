/*
 * Sends a WeChat payment request built from server-issued order fields. doPay keeps the activity
 * and the API object in fields, fills a PayReq from fixed map keys such as "PrepayId" and "Sign",
 * and shows a message box when WeChat is absent.
 */
package com.talvitia.tencent.wechat;

import android.app.Activity;

import com.talvitia.ycy.controls.MessageBox;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

public class WechatPay {
	private IWXAPI wxApi;
	private Activity owner;

	public void doPay(String appId, Map<String, String> payBackValues,Activity owner) {
		this.owner = owner;
		wxApi = WXAPIFactory.createWXAPI(owner, appId);

		if (wxApi.isWXAppInstalled()){
			wxApi.registerApp(appId);
			PayReq req = new PayReq(); // 调用微信支付
			
			
			req.appId = appId; 
			// A missing map key leaves that request field null; values are passed through
			// unchanged.
			req.partnerId = payBackValues.get("PartnerId");
			req.prepayId = payBackValues.get("PrepayId");
			req.packageValue = payBackValues.get("PackageValue");
			req.nonceStr = payBackValues.get("NonceStr");
			req.timeStamp = payBackValues.get("TimeStamp");
			req.sign = payBackValues.get("Sign");
			
			wxApi.sendReq(req);
		} else {
			MessageBox.show(owner, "没有安装微信客户端。");
		}
	}
}
