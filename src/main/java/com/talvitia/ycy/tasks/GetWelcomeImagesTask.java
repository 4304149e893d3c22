/*
 * Fetches the welcome image list, makes sure each image exists as a file in the external-storage
 * cache, downloading only those not yet there, and stores the usable paths in Global before the
 * listener gets the DataResult.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.talvitia.utils.MD5Util;
import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.Global;
import com.talvitia.ycy.ImageManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class GetWelcomeImagesTask extends AsyncTask<Integer, String, DataResult> {
	private TaskListener listener;

	public void setTaskListener(TaskListener l) {
		this.listener = l;
	}

	@Override
	protected DataResult doInBackground(Integer... params) {
		DataResult result = null;
		try {
			DataClient dc = DataClient.getInstance();
			result = dc.getWelcomeImages();
			if (result.state == 0 && result.getErrCode() == 0) {
				JSONArray ary = (JSONArray)result.get("Images");
				String imgPath = Environment.getExternalStorageDirectory() + Global.getInstance().getCacheDir();
				File f = new File(imgPath); 
				if(!f.exists()) f.mkdirs();
				ArrayList<String> imgList = new ArrayList<String>();
				for(int i=0; i<ary.length(); i++){
					String imageUrl = Global.getInstance().getImageUrl(ary.getString(i));
					String fileext = imageUrl.substring(imageUrl.lastIndexOf('.'));
					// The name is the MD5 of the full URL plus everything from its last '.', e.g.
					// a URL ending "/b.png" gives the hash followed by ".png", so one URL maps to
					// one cache file.
					String filename = imgPath + MD5Util.getMD5String(imageUrl) + fileext;
					File dest = new File(filename);
					// Only cached files or downloads returning 1 are listed, so the list can be
					// shorter than the "Images" array.
					if(dest.exists()) imgList.add(filename);
					else if (ImageManager.downImageToFile(imageUrl, dest) == 1) imgList.add(filename);
				}
				// An exception anywhere above skips this and returns state -1 instead.
				Global.getInstance().setWelcomeImages(imgList);
			}
		} catch (Exception e) {
			Log.e("YCY", e.getMessage(), e);
			result = new DataResult();
			result.state = -1;
		}
		return result;
	}

	@Override
	protected void onPostExecute(DataResult result) {
		if (this.listener != null)
			this.listener.onComplete(result);
	}

}
