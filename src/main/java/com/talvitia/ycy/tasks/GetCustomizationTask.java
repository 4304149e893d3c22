/*
 * Fetches one customization by id in the background and converts its "Data" object through
 * JsonUtil. The converted object becomes the result's data for the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.vo.JsonUtil;

import org.json.JSONObject;

public class GetCustomizationTask extends AsyncTask<Integer, String, DataResult> {
	
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(Integer... params) {
		DataResult dataResult = null;
		
		try {
			// Unboxing a null Integer or reading an empty argument array throws here, and the
			// catch reports it as state -1.
			int customId = params[0];
			
			dataResult = DataClient.getInstance().getCustomization(customId);
			if (dataResult.state == 0 && dataResult.getErrCode() == 0) {
				// The value must be a JSONObject. Anything else fails the cast and ends in the
				// catch with state -1.
				JSONObject jsonData = (JSONObject) dataResult.get("Data");
				
				dataResult.data = JsonUtil.getCustomization(jsonData);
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
