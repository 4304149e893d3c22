/*
 * Fetches banners for the given key in the background and converts the "Banners" array into banner
 * objects through JsonUtil. Those objects become the result's data for the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.vo.JsonUtil;

import org.json.JSONArray;

public class GetBannersTask extends AsyncTask<String, String, DataResult> {
	
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(String... params) {
		DataResult dataResult = null;
		
		try {
			dataResult = DataClient.getInstance().getBanners(params[0]);
			// Parsing runs only when both the transport state and the server error code are 0.
			// Otherwise this task leaves data as DataClient returned it.
			if (dataResult.state == 0 && dataResult.getErrCode() == 0) {
				// A value under "Banners" that is not a JSONArray fails the cast, and the catch
				// turns that into state -1.
				JSONArray jsonArr = (JSONArray) dataResult.get("Banners");
				dataResult.data = JsonUtil.getBanners(jsonArr);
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
