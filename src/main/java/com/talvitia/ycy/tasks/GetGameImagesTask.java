/*
 * Fetches the game images for a key in the background and converts the "Images" array through
 * JsonUtil. The converted images become the result's data.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.vo.JsonUtil;

import org.json.JSONArray;

public class GetGameImagesTask extends AsyncTask<String, String, DataResult> {
	
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(String... params) {
		DataResult dataResult = null;
		
		try {
			// The key comes from the first argument. An empty argument array throws here and is
			// reported as state -1.
			String key = params[0];
			
			dataResult = DataClient.getInstance().getGameImages(key);
			// Parsing runs only when both state and error code are 0. A value under "Images" that
			// is not a JSONArray fails the cast and ends as state -1.
			if (dataResult.state == 0 && dataResult.getErrCode() == 0) {
				JSONArray jsonArr = (JSONArray) dataResult.get("Images");
				dataResult.data = JsonUtil.getGameImages(jsonArr);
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
		if(listener != null) listener.onComplete(result);
	}

}
