/*
 * Sends the feedback text to the server in the background and delivers the result to the listener
 * on the main thread.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

public class FeedbackTask extends AsyncTask<String, String, DataResult> {
	
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(String... params) {
		String content = params[0];
		
		DataResult dataResult = null;
		
		// An exception inside this block is logged and replaced by a fresh result with state -1,
		// so the listener gets a non-null result for those failures.
		try {
			dataResult = DataClient.getInstance().feedback(content);
		} catch (Exception ex) {
			Log.e("YCY", ex.getMessage(), ex);
			dataResult = new DataResult();
			dataResult.state = -1;
		}
		
		return dataResult;
	}

	@Override
	protected void onPostExecute(DataResult result) {
		// The listener is read only when the task finishes, so it must be set before then to
		// receive the result.
		if(listener != null) listener.onComplete(result);
	}

}
