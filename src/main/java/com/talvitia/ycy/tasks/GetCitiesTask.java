/*
 * Loads the city list in the background and regroups the flat province and city rows into a map
 * from province name to its city names. That map is then handed to the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.domain.City;
import com.talvitia.ycy.vo.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class GetCitiesTask extends AsyncTask<String, String, DataResult> {
	
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	/**
	 * 返回的是扁平数据，已按照省市排序
	 */
	@Override
	protected DataResult doInBackground(String... params) {
		DataResult dataResult = null;
		
		try {
			dataResult = DataClient.getInstance().getCities();
			if (dataResult.state == 0 && dataResult.getErrCode() == 0) {
				JSONArray jsonArr = (JSONArray) dataResult.get("data");
				List<City> cityList = JsonUtil.getCities(jsonArr);
				
				// 省市整理成树状。即树深度永远只有2
				HashMap<String, List<String>> cityMap = new HashMap<String, List<String>>();
				// Each province row (flag 1) must come before its cities. For example, rows [A
				// flag 1, A/x, A/y] give {A: [x, y]}. A city whose province has not been seen yet
				// makes get return null, which throws and ends as state -1.
				for(City item : cityList) {
					if(item.getFlag() == 1) { // the city item is province name
						// A repeated province row replaces its list and drops the cities already
						// collected for it.
						cityMap.put(item.getProvince(), new ArrayList<String>());
					}
					else {
						cityMap.get(item.getProvince()).add(item.getCity());
					}
				}
				
				// The HashMap does not keep the order of the rows, so callers must re-sort the
				// province names if they need an order.
				dataResult.data = cityMap;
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
