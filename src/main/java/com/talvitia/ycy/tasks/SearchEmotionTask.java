/*
 * Searches emotions through DataClient off the UI thread. It builds a SearchResultVO from the
 * "Emotions", "Customizations" and "Handdrawns" arrays in the reply plus the search word, and
 * passes the result to the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.vo.JsonUtil;
import com.talvitia.ycy.vo.SearchResultVO;

import org.json.JSONArray;

public class SearchEmotionTask extends AsyncTask<String, String, DataResult> {

	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected DataResult doInBackground(String... params) {
		DataResult dataResult;
		DataClient client = DataClient.getInstance();
		try{
			dataResult = client.searchEmotion(params[0]);
    	
	    	// Parsing runs without checking state or ErrCode first. A reply without these arrays
	    	// can end in the catch below.
	    	SearchResultVO searchRet = new SearchResultVO();
	    	searchRet.setEmotions(JsonUtil.getEmotionPacks((JSONArray) dataResult.get("Emotions")));
	    	searchRet.setCustoms(JsonUtil.getCustomizations((JSONArray) dataResult.get("Customizations")));
	    	searchRet.setHanddrawns(JsonUtil.getHanddrawns((JSONArray) dataResult.get("Handdrawns")));
	    	searchRet.setSearchWord(params[0]);
	    	
	    	dataResult.data = searchRet;
        }
        catch(Exception e){
        	// Unlike the other catching tasks, this one logs nothing; the caller sees only state
        	// -1.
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
