/*
 * Reads a file's bytes and uploads them under the file's own name as a head photo through
 * DataClient off the UI thread. It then passes the result to the listener.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.http.HttpUploadItem;
import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.utils.FileUtil;

import java.io.File;

public class UploadHeadPhotoTask extends AsyncTask<File, String, DataResult> {

	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected DataResult doInBackground(File... params) {
		File file = params[0];
		// Every path below assigns ret, so the listener never gets the initial null.
		DataResult ret = null;
        try {
            HttpUploadItem item = new HttpUploadItem();
            // A read failure throws into the catch, so nothing is uploaded.
            item.setFileData(FileUtil.getData(file));
            item.setFilename(file.getName());
            
            DataClient client = DataClient.getInstance();
            ret = client.uploadHeadPhoto(item);
        } catch (Exception e) {
        	// Any exception gives a fresh result with state -1.
        	Log.e("YCY", e.getMessage(), e);
        	ret = new DataResult();
        	ret.state = -1;
        }
        return ret;
	}
	
	@Override
	protected void onPostExecute(DataResult result) {
		if (listener != null) {
			listener.onComplete(result);
		}
	}
	
}
