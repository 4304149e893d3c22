/*
 * Fetches the current user's contents of one type in the background. The "Contents" array is
 * parsed into a list of UserContent, which is set as the result's data for the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.domain.UserContent;
import com.talvitia.ycy.vo.JsonUtil;

import java.util.List;

import org.json.JSONArray;

public class GetMyContentsTask extends AsyncTask<Integer, String, DataResult> {
	
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(Integer... params) {
		DataResult dataResult = null;
		
		try {
			// The type comes from the first argument. A null or absent argument throws and is
			// reported as state -1.
			int type = params[0];
			
			dataResult = DataClient.getInstance().getMyContents(type);
			// Parsing runs only when both state and error code are 0. A value under "Contents"
			// that is not a JSONArray fails the cast and ends in the catch.
			if (dataResult.state == 0 && dataResult.getErrCode() == 0) {
				JSONArray jsonArr = (JSONArray) dataResult.get("Contents");
				List<UserContent> contents = JsonUtil.getUserContents(jsonArr);
				dataResult.data = contents;
			}
		} catch (Exception ex) {
			Log.e("YCY", ex.getMessage(), ex);
			dataResult = new DataResult();
			dataResult.state = -1;
		}
		
		return dataResult;
	}

	@Override
	protected void onPostExecute(DataResult result) {
		// The listener is read on the main thread when the task ends, so it must be set before
		// then.
		if(listener != null) listener.onComplete(result);
	}

}
