/*
 * Encodes the first bitmap as JPEG and uploads it as the avatar through DataClient off the UI
 * thread, then passes the result to the listener.
 */
package com.talvitia.ycy.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talvitia.http.HttpUploadItem;
import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;

import java.io.ByteArrayOutputStream;

public class UploadAvatarTask extends AsyncTask<Bitmap, String, DataResult> {

	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected DataResult doInBackground(Bitmap... params) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap bmp = params[0];
        // JPEG at quality 80 keeps no alpha, so transparent pixels do not survive. The ".jpg"
        // extension set below matches this encoding.
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        
        HttpUploadItem item = new HttpUploadItem();
        item.setFileExt(".jpg");
        item.setFileData(baos.toByteArray());
        // Exceptions are not caught here, so a failed upload skips the listener.
        return DataClient.getInstance().uploadAvatar(item);
	}
	
	@Override
	protected void onPostExecute(DataResult result) {
		if (listener != null) {
			listener.onComplete(result);
		}
	}
	
}
