/*
 * Fetches the column-based home data in the background. The "Banners" and "Columns" arrays are
 * parsed into a HomeData2VO, which is set as the result's data for the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.vo.HomeData2VO;
import com.talvitia.ycy.vo.JsonUtil;

import org.json.JSONArray;

public class GetHomeData2Task extends AsyncTask<Integer, String, DataResult> {
	
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(Integer... params) {
		// The Integer arguments are never read, because this request takes no parameters.
		DataResult dataResult = null;
		
		try {
			dataResult = DataClient.getInstance().getHomeData2();
			if (dataResult.state == 0 && dataResult.getErrCode() == 0) {
				HomeData2VO data = new HomeData2VO();
				
				// Both keys must hold a JSONArray. A value of any other type fails its cast and
				// the whole result becomes state -1.
				JSONArray jsonArr = (JSONArray) dataResult.get("Banners");
				data.setBanners(JsonUtil.getBanners(jsonArr));
				jsonArr = (JSONArray) dataResult.get("Columns");
				data.setColumns(JsonUtil.getHomeColumns(jsonArr));
				
				// The VO is attached only after both arrays parse. If either fails, the catch
				// replaces the result, so a partly filled VO never reaches the listener.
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
