/*
 * Asks the server, through DataClient, to build a game image from a game image id, a head image id
 * and a head rectangle. The call runs off the UI thread and its result goes to the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

public class MakeGameImageTask extends AsyncTask<String, String, DataResult> {

	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected DataResult doInBackground(String... params) {
		DataResult dataResult;
		try{
            // The params must be the game image id, the head image id and the head rectangle, in
            // that order.
            String gameImgId = params[0];
            String headImgId = params[1];
            String headRect = params[2];
            dataResult = DataClient.getInstance().makeGameImage(gameImgId, headImgId, headRect);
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
