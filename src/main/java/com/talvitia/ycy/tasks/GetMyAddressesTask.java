/*
 * Fetches the current user's addresses in the background and converts the "Addresses" array
 * through JsonUtil. The converted addresses become the result's data.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.vo.JsonUtil;

import org.json.JSONArray;

public class GetMyAddressesTask extends AsyncTask<Integer, String, DataResult> {
	
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(Integer... params) {
		// The Integer arguments are never read.
		DataResult dataResult = null;
		
		try {
			dataResult = DataClient.getInstance().getMyAddresses();
			// When the state or error code is non-zero, this task leaves data as DataClient
			// returned it. A value under "Addresses" that is not a JSONArray fails the cast and
			// becomes state -1.
			if (dataResult.state == 0 && dataResult.getErrCode() == 0) {
				JSONArray jsonArr = (JSONArray) dataResult.get("Addresses");
				dataResult.data = JsonUtil.getAddresses(jsonArr);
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
