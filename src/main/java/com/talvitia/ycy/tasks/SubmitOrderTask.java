/*
 * Submits an order, with its params and an optional upload item taken from a PostData, through
 * DataClient off the UI thread. On success it parses the returned "Order" into data, and it then
 * gives the result to the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.vo.JsonUtil;

import org.json.JSONObject;

public class SubmitOrderTask extends AsyncTask<PostData, String, DataResult> {

	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected DataResult doInBackground(PostData... params) {
		DataResult dataResult;
    	DataClient client = DataClient.getInstance();
    	try{
    		PostData postData = params[0];
    		dataResult = client.submitOrder(postData.getParams(), postData.getUploadItem());
    		// "Order" is parsed only when both state and ErrCode are 0.
    		if (dataResult.state == 0 && dataResult.getErrCode() == 0)
    			dataResult.data = JsonUtil.getUserOrder((JSONObject) dataResult.get("Order"));
    	}
    	catch(Exception e){
    		// Any exception gives a fresh result with state -1.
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
