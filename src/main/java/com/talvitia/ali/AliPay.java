/*
 * Builds Alipay's pay string from the server's order fields and pays it on a background task. The
 * listener gets the parsed result back on the UI thread.
 */
package com.talvitia.ali;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Pays the server-signed OrderInfo (with its Sign) through Alipay; onPayComplete gets the answer on
 * the UI thread.
 */
public class AliPay {
	public interface OnPayListener {
		void onPayComplete(PayResult payResult);
	}

	private OnPayListener listener;

	public void setOnPayListener(OnPayListener l) {
		this.listener = l;
	}

	public void doPay(Map<String, String> params, final Activity activity) {
		// The signature is URI-encoded and quoted; the result is the order info followed by sign
		// and sign_type pairs, e.g. OrderInfo&sign="..."&sign_type="RSA".
		final String payInfo = params.get("OrderInfo") + "&sign=\"" + Uri.encode(params.get("Sign")) + "\"&sign_type=\"RSA\"";
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... args) {
				// PayTask.pay blocks until the payment ends, so it must not run on the UI thread.
				return new PayTask(activity).pay(payInfo);
			}

			@Override
			protected void onPostExecute(String result) {
				// onPostExecute runs on the UI thread; setOnPayListener must have been called
				// before this point.
				listener.onPayComplete(new PayResult(result));
			}
		}.execute();
	}
}
