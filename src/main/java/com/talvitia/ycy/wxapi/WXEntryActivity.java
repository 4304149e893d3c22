/*
 * Receives the outcome of a WeChat share as the activity the WeChat SDK opens when returning to
 * the app. onCreate builds the API handle and passes the launching intent to it, which calls back
 * onResp with the result. onResp logs and reports the error code, reads the share kind and data
 * stored in the "sns" preferences, tells the application's listener whether sharing succeeded, and
 * closes the activity either at once or after the message box is tapped.
 */
package com.talvitia.ycy.wxapi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.talvitia.TalviTiaClient;
import com.talvitia.OnSnsListener;
import com.talvitia.ycy.MyApplication;
import com.talvitia.ycy.UserContext;
import com.talvitia.ycy.controls.MessageBox;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	private IWXAPI api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		api.handleIntent(getIntent(), this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onReq(BaseReq arg0) {
        
	}

	@Override
	public void onResp(BaseResp resp) {
        String r = "resp.errCode:" + resp.errCode + ",resp.errStr:" + resp.errStr;
        Log.d("wxapi",r);
        
        TalviTiaClient.getInstance().reportInfo("wxshare,"+r);
        
        SharedPreferences pref = getSharedPreferences("sns", MODE_PRIVATE);
        // Missing preference values fall back to empty strings, so the listener receives "" rather
        // than null.
        String kind = pref.getString("kind", "");
        String shareData = pref.getString("shareData", "");
        
        // The listener may be null; then only the message box is shown.
        OnSnsListener listener = MyApplication.getCurrent();
        
        String msg = null;
        // Codes other than these three are logged and reported, but the activity stays open with
        // no message.
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            msg = "分享被拒绝.";
            // The last argument 0 marks a refused share; the success branch passes 1.
            if(listener!=null)
            	listener.onSnsShared(kind,shareData,""+UserContext.getInstance().getUserId(),0);
            
            // Finishing waits until the user taps the message box, so the result stays visible.
            MessageBox.show(this, msg, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					WXEntryActivity.this.finish();
				}
			});
            break;
        case BaseResp.ErrCode.ERR_OK:
            msg = "分享成功.";
            if(listener!=null)
            	listener.onSnsShared(kind,shareData,""+UserContext.getInstance().getUserId(),1);
            
            MessageBox.show(this, msg, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WXEntryActivity.this.finish();
				}
			});
	        break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            this.finish();
            break;
        }
        
	}
}
