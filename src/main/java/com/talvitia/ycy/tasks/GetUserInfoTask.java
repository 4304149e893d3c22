/*
 * Loads the profile with DataClient.getUserInfo(0), ignoring the task's params, and on success
 * copies six reply fields into a User set as result.data before the listener receives it on the UI
 * thread.
 */
package com.talvitia.ycy.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talvitia.ycy.DataClient;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.domain.User;

public class GetUserInfoTask extends AsyncTask<String, String, DataResult> {
	private TaskListener listener;

	public void setTaskListener(TaskListener l) {
		this.listener = l;
	}

	@Override
	protected DataResult doInBackground(String... params) {
		DataResult result = null;
		try {
			DataClient dc = DataClient.getInstance();
			result = dc.getUserInfo(0);
			if (result.state == 0 && result.getErrCode() == 0) {
				// If any getString or getInt below throws, the whole result is replaced by state
				// -1, so a partly filled User is not delivered.
				User user = new User();
				user.setEmail(result.getString("Email"));
				user.setMobile(result.getString("Mobile"));
				user.setNickname(result.getString("Nickname"));
				user.setIsVip(result.getInt("IsVip"));
				user.setVipEndTime(result.getString("VipEndTime"));
				user.setMoney(result.getInt("Money"));
				result.data = user;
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
