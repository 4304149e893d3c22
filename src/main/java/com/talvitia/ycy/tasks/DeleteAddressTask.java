/*
 * Deletes one address through DataClient on a background thread and hands the result, tagged with
 * that address, to the listener on the main thread.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.domain.AddressInfo;

public class DeleteAddressTask extends AsyncTask<AddressInfo, String, DataResult> {
	
	private TaskListener listener;
	
	public void setTaskListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(AddressInfo... params) {
		DataResult dataResult = null;
		
		try {
			// Only the first argument is used. An empty argument list throws here and is reported
			// as state -1.
			AddressInfo addr = params[0];
			dataResult = DataClient.getInstance().deleteAddress(addr.getId());
			// The address is attached whatever the server state, so the listener can tell which
			// item the result belongs to.
			dataResult.data = addr;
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
