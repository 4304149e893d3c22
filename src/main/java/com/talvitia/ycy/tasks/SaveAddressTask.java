/*
 * Saves an address map through DataClient off the UI thread. On success it turns the returned
 * "Address" JSON into an address object in data, and it then hands the result to the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.vo.JsonUtil;

import java.util.Map;

import org.json.JSONObject;

public class SaveAddressTask extends AsyncTask<Map<String, String>, String, DataResult> {

	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected DataResult doInBackground(Map<String, String>... params) {
		DataResult dataResult;
        DataClient client = DataClient.getInstance();
		try{
			// Only the first map is used.
			dataResult = client.saveAddress(params[0]);
    		// The address is parsed only when both the transport state and the server's ErrCode
    		// are 0. Otherwise data is left as DataClient returned it.
    		if (dataResult.state == 0 && dataResult.getErrCode() == 0)
    			dataResult.data = JsonUtil.getAddress((JSONObject) dataResult.get("Address"));
        }
        catch(Exception e){
        	// A failed call or parse gives a fresh result with only state -1.
        	Log.e("YCY", e.getMessage(), e);
        	dataResult = new DataResult();
        	dataResult.state = -1;
        }
		
		return dataResult;
	}
	
	@Override
	protected void onPostExecute(DataResult result) {
		if (listener != null) {
			listener.onComplete(result);
		}
	}
	
}
