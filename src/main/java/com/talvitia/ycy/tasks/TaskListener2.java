package com.talvitia.ycy.tasks;

import com.talvitia.ycy.DataResult;

/**
 * A variant with progress reports as a type plus done and total sizes.
 */
public interface TaskListener2 {

	void onComplete(DataResult result);
	
	void onProgress(int type, int doneSize, int totalSize);
}
