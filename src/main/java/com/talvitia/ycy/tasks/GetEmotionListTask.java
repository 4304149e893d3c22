/*
 * Fetches the emotion packs of one type in the background and sets the parsed list of EmotionPack
 * as the result's data for the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.domain.EmotionPack;
import com.talvitia.ycy.vo.JsonUtil;

import java.util.List;

import org.json.JSONArray;

public class GetEmotionListTask extends AsyncTask<Integer, String, DataResult> {
	
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(Integer... params) {
		DataResult dataResult = null;
		
		try {
			// The type from the first argument goes to the server unchanged. A null or absent
			// argument throws and is reported as state -1.
			int type = params[0];
			
			dataResult = DataClient.getInstance().getEmotionList(type);
			// When the state or error code is non-zero, this task leaves data as DataClient
			// returned it.
			if (dataResult.state == 0 && dataResult.getErrCode() == 0) {
				// A missing "Emotions" key throws and is reported as state -1.
				JSONArray jsonArr = (JSONArray) dataResult.get("Emotions");
				List<EmotionPack> packs = JsonUtil.getEmotionPacks(jsonArr);
				dataResult.data = packs;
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
