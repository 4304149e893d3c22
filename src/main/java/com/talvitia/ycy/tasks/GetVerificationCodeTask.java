/*
 * Requests a verification code for params[0] (mobile) and params[1] (kind) and passes DataClient's
 * reply to the listener unchanged.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

public class GetVerificationCodeTask extends AsyncTask<String, String, DataResult> {
	private TaskListener listener;

	public void setTaskListener(TaskListener l) {
		this.listener = l;
	}

	@Override
	protected DataResult doInBackground(String... params) {
		// Exceptions here are not caught and turned into state -1.
		String mobile = params[0];
		String kind = params[1];
		return DataClient.getInstance().getVerificationCode(mobile, kind);
	}

	@Override
	protected void onPostExecute(DataResult result) {
		if (this.listener != null)
			this.listener.onComplete(result);
	}
}
