/*
 * Looks up the state of the trade number in params[0] through DataClient on a background thread
 * and passes the DataResult to the listener as returned; exceptions become a fresh DataResult with
 * state -1.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

public class GetTradeStateTask extends AsyncTask<String, String, DataResult> {
	private TaskListener listener;

	public void setTaskListener(TaskListener l) {
		this.listener = l;
	}

	@Override
	protected DataResult doInBackground(String... params) {
		DataResult result = null;
		try {
			// A missing params[0] also ends in the catch.
			String tradeNo = params[0];
			DataClient dc = DataClient.getInstance();
			result = dc.getTradeState(tradeNo);
			if (result.state ==0) {
				result.getErrCode();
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
