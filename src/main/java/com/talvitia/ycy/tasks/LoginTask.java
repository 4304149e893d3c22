/*
 * Logs in through DataClient with four string params in the order mobile, password, code and mode,
 * and passes the reply to the listener on the UI thread unchanged.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

public class LoginTask extends AsyncTask<String, String, DataResult> {
	private TaskListener listener;

	public void setTaskListener(TaskListener l) {
		this.listener = l;
	}

	@Override
	protected DataResult doInBackground(String... params) {
		DataClient dc = DataClient.getInstance();
		String mobile = params[0];
		String passwd = params[1];
		String code = params[2];
		String mode = params[3];
		// Exceptions are not caught here.
		return dc.login(mobile, passwd, code, mode);
	}

	@Override
	protected void onPostExecute(DataResult result) {
		if (this.listener != null)
			this.listener.onComplete(result);
	}

}
