/*
 * Fetches the home page data in the background. Five arrays (banners, two emotion pack lists,
 * hand-drawn items and customizations) are parsed into one HomeDataVO, which becomes the result's
 * data.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.vo.HomeDataVO;
import com.talvitia.ycy.vo.JsonUtil;

import org.json.JSONArray;

public class GetHomeDataTask extends AsyncTask<Integer, String, DataResult> {
	
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(Integer... params) {
		// The Integer arguments are never read, because this request takes no parameters.
		DataResult dataResult = null;
		
		try {
			dataResult = DataClient.getInstance().getHomeData();
			// Parsing runs only on state 0 with error code 0. Otherwise this task leaves data as
			// DataClient returned it.
			if (dataResult.state == 0 && dataResult.getErrCode() == 0) {
				HomeDataVO data = new HomeDataVO();
				
				JSONArray jsonArr = (JSONArray) dataResult.get("Banners");
				data.setBanners(JsonUtil.getBanners(jsonArr));
				jsonArr = (JSONArray) dataResult.get("Emotions");
				data.setEmotions(JsonUtil.getEmotionPacks(jsonArr));
				// "Emotions2" is parsed the same way as "Emotions" but kept in a separate field.
				jsonArr = (JSONArray) dataResult.get("Emotions2");
				data.setEmotions2(JsonUtil.getEmotionPacks(jsonArr));
				jsonArr = (JSONArray) dataResult.get("Handdrawns");
				data.setHanddrawns(JsonUtil.getHanddrawns(jsonArr));
				jsonArr = (JSONArray) dataResult.get("Customizations");
				data.setCustoms(JsonUtil.getCustomizations(jsonArr));
				
				// The VO is attached only after all five arrays parse. A failure on any one of
				// them replaces the result with a fresh one in state -1.
				dataResult.data = data;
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
