/*
 * Deletes user contents of one type by id on a background thread and passes DataClient's result,
 * unparsed, to the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

public class DeleteContentsTask extends AsyncTask<String, String, DataResult> {
		
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(String... params) {
		// The first argument must be a decimal integer string for the content type. The second
		// argument holds the ids, passed on unchanged.
		int contentType = Integer.parseInt(params[0]);
		String ids = params[1];
		
		return DataClient.getInstance().deleteContents(contentType, ids);
	}

	@Override
	protected void onPostExecute(DataResult result) {
		if(listener != null) listener.onComplete(result);
	}

}
