/*
 * Calls DataClient.getMyMessages off the UI thread and, when both state and ErrCode are 0,
 * replaces result.data with the list JsonUtil builds from the "Messages" array; the listener then
 * receives the DataResult on the UI thread.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.vo.JsonUtil;

import org.json.JSONArray;

public class GetMyMessagesTask extends AsyncTask<Integer, String, DataResult> {
	private TaskListener listener;

	public void setTaskListener(TaskListener l) {
		this.listener = l;
	}

	@Override
	protected DataResult doInBackground(Integer... params) {
		DataResult result = null;
		try {
			DataClient dc = DataClient.getInstance();
			result = dc.getMyMessages();
			if (result.state == 0 && result.getErrCode() == 0) {
				result.data = JsonUtil.getMessages((JSONArray)result.get("Messages"));
			}
		} catch (Exception e) {
			Log.e("YCY", e.getMessage(), e);
			// Any failure, including a null reply or a "Messages" value that is not a JSONArray,
			// yields a fresh DataResult with state -1.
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
