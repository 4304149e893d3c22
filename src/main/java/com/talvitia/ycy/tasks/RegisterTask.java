/*
 * Registers an account through DataClient off the UI thread, then hands the DataResult to the
 * listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

public class RegisterTask extends AsyncTask<String, String, DataResult> {
    
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected DataResult doInBackground(String... params) {
		// The params must be the mobile number, the code and the password, in that order.
		// Exceptions are not caught, so a failure skips the listener.
		String mobile = params[0];
		String code = params[1];
		String passwd = params[2];
		return DataClient.getInstance().register(mobile, code, passwd);
	}
	
	@Override
	protected void onPostExecute(DataResult result) {
		if (listener != null) {
			listener.onComplete(result);
		}
	}

}
