package com.talvitia.ycy.tasks;

import android.os.AsyncTask;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

/**
 * Fetches search words; an exception here is not caught and converted to state -1.
 */
public class GetSearchWordsTask extends AsyncTask<Integer, String, DataResult> {
	private TaskListener listener;

	public void setTaskListener(TaskListener l) {
		this.listener = l;
	}

	@Override
	protected DataResult doInBackground(Integer... params) {
		return DataClient.getInstance().getSearchWords();
	}

	@Override
	protected void onPostExecute(DataResult result) {
		if (this.listener != null)
			this.listener.onComplete(result);
	}

}
