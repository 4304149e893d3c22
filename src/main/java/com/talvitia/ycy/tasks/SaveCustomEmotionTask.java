/*
 * Uploads a custom emotion, with a pack id, emotion text and a list of upload items, through
 * DataClient off the UI thread. It then gives the result to the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.http.HttpUploadItem;
import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

import java.util.List;

public class SaveCustomEmotionTask extends AsyncTask<Object, String, DataResult> {

	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected DataResult doInBackground(Object... params) {
		DataResult result;
		try{
            String packId = (String)params[0];
            String emotion = (String)params[1];
            // The list cast is unchecked, so the element types are not checked here. A non-List
            // param throws ClassCastException, which is caught below.
            List<HttpUploadItem> itemlist = (List<HttpUploadItem>)params[2];
            result = DataClient.getInstance().saveCustomEmotion(packId, emotion, itemlist);
        }
        catch(Exception e){
        	// Any exception gives a fresh result with state -1.
        	Log.e("YCY", e.getMessage(), e);
        	result = new DataResult();
        	result.state = -1;
        }
		
		return result;
	}
	
	@Override
	protected void onPostExecute(DataResult result) {
		if (listener != null) {
			listener.onComplete(result);
		}
	}
}
