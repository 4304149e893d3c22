/*
 * Reports the end of a payment to the server through DataClient off the UI thread, then hands the
 * returned DataResult to the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

public class PayCompleteTask extends AsyncTask<String, String, DataResult> {
	
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected DataResult doInBackground(String... params) {
        // The params must be the trade number, the third-party number and the pay status, in that
        // order.
        String tradeNo = params[0];
        String thirdNo = params[1];
        String payStatus = params[2];
        // No exception is caught here, so an exception from payComplete never becomes a state -1
        // result, and the listener is not called.
        return DataClient.getInstance().payComplete(tradeNo, thirdNo, payStatus);
    }
	
	@Override
	protected void onPostExecute(DataResult result) {
		if (listener != null) {
			listener.onComplete(result);
		}
	}
}
