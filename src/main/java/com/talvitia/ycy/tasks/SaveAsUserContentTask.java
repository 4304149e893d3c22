/*
 * Saves an item as user content through DataClient off the UI thread. On success it parses the
 * returned "Content" JSON into data, and it then passes the result to the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.vo.JsonUtil;

import org.json.JSONObject;

public class SaveAsUserContentTask extends AsyncTask<Integer, String, DataResult> {

	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected DataResult doInBackground(Integer... params) {
		DataResult dataResult;
        DataClient client = DataClient.getInstance();
		try{
			// Needs at least two Integer params, passed on in order. Fewer params throw, which
			// ends as state -1.
			dataResult = client.saveAsUserContent(params[0], params[1]);
    		// "Content" is parsed only when both state and ErrCode are 0.
    		if (dataResult.state == 0 && dataResult.getErrCode() == 0)
    			dataResult.data = JsonUtil.getUserContent((JSONObject) dataResult.get("Content"));
        }
        catch(Exception e){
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
