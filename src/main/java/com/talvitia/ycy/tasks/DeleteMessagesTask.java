/*
 * Deletes messages by id in the background and forwards DataClient's result, unparsed, to the
 * listener on the main thread.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

public class DeleteMessagesTask extends AsyncTask<String, String, DataResult> {
		
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(String... params) {
		// All ids travel in one string argument exactly as given, and any further arguments are
		// ignored.
		String ids = params[0];
		return DataClient.getInstance().deleteMessages(ids);
	}

	@Override
	protected void onPostExecute(DataResult result) {
		if(listener != null) listener.onComplete(result);
	}

}
