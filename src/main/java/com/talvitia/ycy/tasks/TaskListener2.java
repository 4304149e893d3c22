package com.talvitia.ycy.tasks;

import com.talvitia.ycy.DataResult;

/**
 * A variant that also reports progress: the total count, how many are done, and the item's index.
 */
public interface TaskListener2 {

	void onComplete(DataResult result);
	
	void onProgress(int total, int progress, int index);
}
