/*
 * Builds the customization page data in the background. Banners, the full customization list and a
 * map from category name to that category's customizations all go into one CustomsVO, set as the
 * result's data. A parse failure at any step discards the partial work and yields a fresh result
 * with state -1.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.domain.Customization;
import com.talvitia.ycy.vo.CustomsVO;
import com.talvitia.ycy.vo.JsonUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCustomizationsTask extends AsyncTask<Integer, String, DataResult> {
	
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(Integer... params) {
		// The Integer arguments are never read, because this request takes no parameters.
		DataResult dataResult = null;
		
		try {
			dataResult = DataClient.getInstance().getCustomizations();
			// Parsing runs only on state 0 with error code 0. Otherwise the server's result
			// reaches the listener without a CustomsVO.
			if (dataResult.state == 0 && dataResult.getErrCode() == 0) {
				CustomsVO data = new CustomsVO();
				
				JSONArray jsonArr = (JSONArray) dataResult.get("Banners");
				data.setBanners(JsonUtil.getBanners(jsonArr));
				jsonArr = (JSONArray) dataResult.get("Customizations");
				data.setCustoms(JsonUtil.getCustomizations(jsonArr));
				
				HashMap<String, List<Customization>> customsMap = new HashMap<String, List<Customization>>();
				
				jsonArr = (JSONArray) dataResult.get("Cates");
				for(int i=0; i<jsonArr.length(); i++) {
					JSONObject jsonCate = jsonArr.getJSONObject(i);
					// Categories are keyed by "Name", so a repeated name keeps only the last
					// category's list. Each category needs its own "Customizations" array, or
					// getJSONArray throws and the whole result becomes state -1.
					customsMap.put(jsonCate.getString("Name"), 
							JsonUtil.getCustomizations(jsonCate.getJSONArray("Customizations")));
				}
				
				data.setCateCustoms(customsMap);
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
