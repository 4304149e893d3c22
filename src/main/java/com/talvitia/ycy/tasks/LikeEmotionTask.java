/*
 * Sends a like value for an emotion pack through DataClient off the UI thread and returns the
 * server's DataResult with data set to the like value sent, so the listener can tell which value
 * it was.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

public class LikeEmotionTask extends AsyncTask<Integer, String, DataResult> {
	private TaskListener listener;

	public void setTaskListener(TaskListener l) {
		this.listener = l;
	}

	@Override
	protected DataResult doInBackground(Integer... params) {
		DataResult result = null;
		try {
			int packid = params[0];
			int like = params[1];
			DataClient dc = DataClient.getInstance();
			result = dc.likeEmotion(packid, like);
			// data is set whatever state the reply has.
			result.data = like;
		} catch (Exception e) {
			Log.e("YCY", e.getMessage(), e);
			result = new DataResult();
			result.state = -1;
		}
		return result;
	}

	@Override
	protected void onPostExecute(DataResult result) {
		if (this.listener != null)
			this.listener.onComplete(result);
	}

}
