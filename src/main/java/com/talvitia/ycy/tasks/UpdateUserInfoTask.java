/*
 * Sends the first map of user fields to DataClient.updateUser off the UI thread and hands the
 * result to the listener. Exceptions are not caught, so a failure skips the callback.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

import java.util.Map;

public class UpdateUserInfoTask extends AsyncTask<Map<String, String>, String, DataResult> {

	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected DataResult doInBackground(Map<String, String>... params) {
		return DataClient.getInstance().updateUser(params[0]);
	}
	
	@Override
	protected void onPostExecute(DataResult result) {
		if (listener != null) {
			listener.onComplete(result);
		}
	}
	
}
