/*
 * Fetches one emotion pack and its emotions in the background. The "Pack" object and the
 * "Emotions" array are combined into an EmotionDetailVO, which is set as the result's data for the
 * listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.vo.EmotionDetailVO;
import com.talvitia.ycy.vo.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetEmotionDetailTask extends AsyncTask<Integer, String, DataResult> {
	
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(Integer... params) {
		DataResult dataResult = null;
		
		try {
			// The pack id comes from the first argument. A null or missing argument throws and
			// becomes state -1.
			int packId = params[0];
			
			dataResult = DataClient.getInstance().getEmotionDetail(packId);
			if (dataResult.state == 0 && dataResult.getErrCode() == 0) {
				EmotionDetailVO data = new EmotionDetailVO();
				// "Pack" must hold a JSONObject and "Emotions" a JSONArray. A value of any other
				// type fails its cast.
				JSONObject jsonData = (JSONObject) dataResult.get("Pack");
				
				data.setPack(JsonUtil.getEmotionPack(jsonData));
				
				JSONArray jsonArr = (JSONArray) dataResult.get("Emotions");
				data.setEmotions(JsonUtil.getEmotions(jsonArr));
				
				// The VO is attached only after both parts parse. If either part fails, the catch
				// replaces the result, so the listener never sees a half-filled VO.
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
