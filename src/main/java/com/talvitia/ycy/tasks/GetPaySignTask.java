/*
 * Requests a payment signature for an order number (params[0]) and pay type (params[1]) off the UI
 * thread and, on success, packs the reply fields into a HashMap that becomes result.data for the
 * listener. Any exception is returned as a fresh DataResult with state -1.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

import java.util.HashMap;

public class GetPaySignTask extends AsyncTask<String, String, DataResult> {
	private TaskListener listener;

	public void setTaskListener(TaskListener l) {
		this.listener = l;
	}

	@Override
	protected DataResult doInBackground(String... params) {
		DataResult result = null;
		try {
			// Fewer than two params throw here, and the catch turns that into state -1.
			String orderNo = params[0];
			String paytype = params[1];
			DataClient dc = DataClient.getInstance();
			result = dc.getPaySign(orderNo, paytype);
			if (result.state == 0 && result.getErrCode() == 0) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("TradeNo", result.getString("TradeNo"));
				map.put("PayType", paytype);
				// TradeNo and PayType are always put; pay type "101" adds OrderInfo and Sign,
				// "102" adds six fields ending with Sign, and any other type keeps just those two
				// entries.
				if ("101".equals(paytype)) {
					map.put("OrderInfo", result.getString("OrderInfo"));
					map.put("Sign", result.getString("Sign"));
				} else if ("102".equals(paytype)) {
					map.put("PartnerId", result.getString("PartnerId"));
					map.put("PrepayId", result.getString("PrepayId"));
					map.put("PackageValue", result.getString("PackageValue"));
					map.put("NonceStr", result.getString("NonceStr"));
					map.put("TimeStamp", result.getString("TimeStamp"));
					map.put("Sign", result.getString("Sign"));
				}
				result.data = map;
			}
		} catch (Exception e) {
			Log.e("YCY", e.getMessage(), e);
			result = new DataResult();
			result.state = -1;
		}
		return result;
	}

	@Override
	protected void onPostExecute(DataResult result) {
		if (this.listener != null)
			this.listener.onComplete(result);
	}

}
