/*
 * Callback through which each task hands its DataResult back from onPostExecute.
 */
package com.talvitia.ycy.tasks;

import com.talvitia.ycy.DataResult;

public interface TaskListener {

	void onComplete(DataResult result);
	
}
