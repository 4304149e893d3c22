/*
 * Asks the server to build a custom emotion from an image id, pack id, head rectangle string and
 * the Emotion's id, and sets the caller's index as result.data for the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.domain.Emotion;

public class MakeEmotionTask extends AsyncTask<Object, Integer, DataResult> {
	private TaskListener listener;

	public void setTaskListener(TaskListener l) {
		this.listener = l;
	}

	@Override
	protected DataResult doInBackground(Object... args) {
		DataResult result = null;
		int index = (Integer) args[0];
		int imageId = (Integer) args[1];
		int packId = (Integer) args[2];
		String headrect = (String) args[3];
		Emotion em = (Emotion) args[4];
		
		// A null Emotion skips the request and returns state -1 directly; casts of the other args
		// are not guarded and throw on a wrong type.
		if(em!=null){
			DataClient dc = DataClient.getInstance();
			result = dc.makeCustomEmotion(imageId, packId, em.getId(), headrect);
			result.data = index;
		}else{
			result = new DataResult();
			result.state = -1;
		}
		return result;
	}

	@Override
	protected void onPostExecute(DataResult result) {
		listener.onComplete(result);
	}

}
