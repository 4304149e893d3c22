/*
 * Requests a VIP upgrade through DataClient off the UI thread and passes the result to the
 * listener. The params are ignored, and exceptions are not caught.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

public class UpgradeVipTask extends AsyncTask<String, String, DataResult> {

	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected DataResult doInBackground(String... params) {
		return DataClient.getInstance().upgradeVip();
	}
	
	@Override
	protected void onPostExecute(DataResult result) {
		if (listener != null) {
			listener.onComplete(result);
		}
	}
	
}
